/*
 * Enumerates menu screens as singleton objects of a sealed interface, so a `when` over them can be
 * exhaustive.
 */
package com.peltedex

sealed interface MenuState {
    data object None : MenuState
    data object SplashScreen : MenuState
    data object MainMenu : MenuState
    data object SettingsMenu : MenuState
    data object LevelMap : MenuState
    data object LevelIntro : MenuState
}
