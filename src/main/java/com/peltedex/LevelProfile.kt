/*
 * Bundles one level's tuning: difficulty, target score, round length in milliseconds, and point
 * values for cells and specials.
 */
package com.peltedex

data class LevelProfile(
    val levelId: Int,
    val difficulty: LevelDifficulty,
    val targetScore: Int,
    val roundDurationMs: Long,
    val baseCellPoints: Int,
    val specialCreateBonus: Int,
    val specialClearBonus: Int
)
