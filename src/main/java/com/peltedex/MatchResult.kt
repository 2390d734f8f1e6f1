/*
 * Describes a match's cells and gem kind, optionally with a special to create and its coordinate.
 */
package com.peltedex

data class MatchResult(
    val cells: Set<Coordinate>,
    val kind: GemKind,
    val specialCoordinate: Coordinate? = null,
    val specialToCreate: GemSpecial? = null
)
