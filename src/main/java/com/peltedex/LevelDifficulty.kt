/*
 * Lists four difficulty tiers; declaration order fixes each value's ordinal and comparison order.
 */
package com.peltedex

enum class LevelDifficulty {
    Relaxed,
    Standard,
    Fast,
    Crusher
}
