/*
 * Holds one immutable snapshot of the app screen, menu, modal, gameplay phase, board, score,
 * timer, level, settings and progress. Its defaults describe a fresh launch: splash screen, an
 * empty board, a full round timer and level 1. Because every field is a val, any change means
 * building a new instance.
 */
package com.peltedex

data class GameUiState(
    val appState: AppState = AppState.Splash,
    val menuState: MenuState = MenuState.SplashScreen,
    val modalState: ModalState = ModalState.None,
    val gameplayPhase: GameplayPhase = GameplayPhase.InitializingBoard,
    val animationState: BoardAnimationState = BoardAnimationState.None,
    val board: Board = Board(emptyList()),
    val boardGeneration: Int = 0,
    val selectedGem: Coordinate? = null,
    val score: Int = 0,
    val lastScoreGain: Int = 0,
    val cascadeCount: Int = 1,
    val timeRemainingMs: Long = RoundDurationMs,
    val totalDurationMs: Long = RoundDurationMs,
    val levelId: Int = 1,
    val targetScore: Int = 9000,
    val settingsState: SettingsState = SettingsState(),
    val progressState: PlayerProgressState = PlayerProgressState(),
    val levelOutcomeState: LevelOutcomeState = LevelOutcomeState.None,
    val hintCoordinates: HintSwap? = null,
    val tutorialMessage: String? = "Swipe a gem, or tap two adjacent gems, to swap."
) {
    /**
     * Input is locked while any modal is open or while the phase is anything other than Idle or
     * GemSelected. That includes the default InitializingBoard phase, so a fresh state starts
     * locked.
     */
    val isInputLocked: Boolean get() {
        return modalState != ModalState.None ||
            (gameplayPhase !is GameplayPhase.Idle && gameplayPhase !is GameplayPhase.GemSelected)
    }

}
