/*
 * Models a level's end result: None, Completed with score, stars, coins and an optional unlocked
 * level, or Failed with a reason and score.
 */
package com.peltedex

sealed interface LevelOutcomeState {
    data object None : LevelOutcomeState
    /**
     * unlockedLevel is nullable, so a completion need not unlock any level.
     */
    data class Completed(
        val score: Int,
        val stars: Int,
        val coinsEarned: Int,
        val unlockedLevel: Int?
    ) : LevelOutcomeState

    data class Failed(
        val reason: FailureReason,
        val score: Int
    ) : LevelOutcomeState
}
