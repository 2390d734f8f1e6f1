/*
 * Bundles one clear's outcome: cells to remove, specials to create, and a separate count for
 * scoring.
 */
package com.peltedex

data class BoardClearResolution(
    val cellsToClear: Set<Coordinate>,
    val specialCreations: List<SpecialCreation>,
    val scoreCellCount: Int,
    val specialMessage: String? = null,
    val specialEffects: List<SpecialClearEffect> = emptyList(),
)
