/*
 * Bundle of audio, haptic and accessibility toggles whose defaults enable sound and haptics and
 * leave accessibility options off.
 */
package com.peltedex

data class SettingsState(
    val musicEnabled: Boolean = true,
    val sfxEnabled: Boolean = true,
    val hapticsEnabled: Boolean = true,
    val reducedMotionEnabled: Boolean = false,
    val colorBlindModeEnabled: Boolean = false,
    val highContrastModeEnabled: Boolean = false,
    val largeTextEnabled: Boolean = false
)
