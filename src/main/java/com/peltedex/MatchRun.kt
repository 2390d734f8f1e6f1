package com.peltedex

/**
 * Private at top level, so only code in this file can use these types.
 */
private enum class MatchOrientation { Horizontal, Vertical }

private data class MatchRun(
    val kind: GemKind,
    val orientation: MatchOrientation,
    val cells: Set<Coordinate>
)
