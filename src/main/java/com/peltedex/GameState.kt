/*
 * Fixes the board size and round constants, and maps any level number to its LevelProfile.
 */
package com.peltedex

/**
 * GameEngine loops over these for every grid operation, giving 54 cells.
 */
const val BoardRows = 9
const val BoardColumns = 6
const val RoundDurationMs = 120_000L
const val MaxPlayableLevels = 8

/**
 * Delegates to the clamped profile lookup, so level 12 returns the level 8 target.
 */
fun targetScoreForLevel(levelId: Int): Int {
    return levelProfileForLevel(levelId).targetScore
}

// Levels outside the playable range are clamped to the nearest defined profile.
fun levelProfileForLevel(levelId: Int): LevelProfile {
    // Example: level 0 coerces to 1 and level 12 to 8, so the else branch serves only level 8.
    return when (levelId.coerceIn(1, MaxPlayableLevels)) {
        1 -> LevelProfile(1, LevelDifficulty.Relaxed, 6500, 130_000L, 100, 250, 350)
        2 -> LevelProfile(2, LevelDifficulty.Standard, 7900, 125_000L, 105, 275, 400)
        3 -> LevelProfile(3, LevelDifficulty.Standard, 9300, 120_000L, 110, 300, 450)
        4 -> LevelProfile(4, LevelDifficulty.Fast, 11000, 110_000L, 115, 325, 500)
        5 -> LevelProfile(5, LevelDifficulty.Fast, 12800, 105_000L, 120, 350, 550)
        6 -> LevelProfile(6, LevelDifficulty.Crusher, 15000, 100_000L, 125, 375, 625)
        7 -> LevelProfile(7, LevelDifficulty.Crusher, 17600, 95_000L, 130, 425, 700)
        else -> LevelProfile(8, LevelDifficulty.Crusher, 20500, 90_000L, 135, 500, 800)
    }
}
