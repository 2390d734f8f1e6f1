/*
 * Holds the unlocked level and per-level bests, keyed by level id.
 */
package com.peltedex

data class PlayerProgressState(
    val unlockedLevel: Int = 1,
    val bestScores: Map<Int, Int> = emptyMap(),
    val bestStars: Map<Int, Int> = emptyMap()
) {
    /**
     * Absent ids yield 0.
     */
    fun bestScoreFor(levelId: Int): Int = bestScores[levelId] ?: 0
    fun bestStarsFor(levelId: Int): Int = bestStars[levelId] ?: 0
}
