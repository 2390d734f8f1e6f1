/*
 * Lists the app's screens and play phases as stateless singleton cases.
 */
package com.peltedex

/**
 * Sealed, so a when over it can be exhaustive.
 */
sealed interface AppState {
    data object Splash : AppState
    data object MainMenu : AppState
    data object Settings : AppState
    data object LevelMap : AppState
    data object LevelIntro : AppState
    data object Playing : AppState
    data object Paused : AppState
    data object LevelComplete : AppState
    data object LevelFailed : AppState
}
