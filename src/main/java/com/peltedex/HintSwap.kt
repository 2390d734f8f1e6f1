/*
 * Pairs two board coordinates describing a swap from one cell to another.
 */
package com.peltedex

data class HintSwap(
    val from: Coordinate,
    val to: Coordinate
)
