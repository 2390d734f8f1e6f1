/*
 * Closed set of immutable special-clear variants, so a when over them can be exhaustive; each
 * records its origin coordinate.
 */
package com.peltedex

sealed interface SpecialClearEffect {
    data class BombPulse(
        val origin: Coordinate,
        val cells: Set<Coordinate>,
    ) : SpecialClearEffect

    data class ColorPulse(
        val origin: Coordinate,
        val kind: GemKind,
        val cells: Set<Coordinate>,
    ) : SpecialClearEffect

    /**
     * Beams hold only a row or column index, not an explicit cell set like the pulses.
     */
    data class RowBeam(
        val row: Int,
        val origin: Coordinate,
    ) : SpecialClearEffect

    data class ColumnBeam(
        val col: Int,
        val origin: Coordinate,
    ) : SpecialClearEffect
}
