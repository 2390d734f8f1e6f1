/*
 * Closed set of singleton modal states, with None meaning no overlay; because it is sealed, a when
 * over it needs no else branch.
 */
package com.peltedex

sealed interface ModalState {
    data object None : ModalState
    data object TutorialTip : ModalState
    data object PauseMenu : ModalState
    data object RestartConfirmation : ModalState
    data object QuitConfirmation : ModalState
    data object LevelComplete : ModalState
    data object TimeUp : ModalState
    data object LevelFailed : ModalState
    data object NoValidMoves : ModalState
}
