package com.peltedex

/**
 * Visible only in this file; reordering entries changes ordinals and values() order.
 */
private enum class UiSound {
    Click,
    Confirm,
    Cancel,
    GemTap,
    Release,
    Switch,
    Pause,
    Success,
    ImpactGemLight,
    ImpactGemClear,
    ImpactGemCombo,
    ImpactMining,
    ImpactSwapValid,
    ImpactSwapInvalid,
    ImpactLevelComplete,
    ImpactLevelFailed,
    ImpactShuffle,
    Scan,
    Warning,
}
