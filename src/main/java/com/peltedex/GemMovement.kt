/*
 * Records one gem moving from one board coordinate to another.
 */
package com.peltedex

data class GemMovement(
    val from: Coordinate,
    val to: Coordinate,
)
