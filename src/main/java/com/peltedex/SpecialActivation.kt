package com.peltedex

/**
 * Cells form a Set, so a coordinate hit twice is kept once; effect may be absent.
 */
private data class SpecialActivation(
    val cells: Set<Coordinate>,
    val effect: SpecialClearEffect? = null
)
