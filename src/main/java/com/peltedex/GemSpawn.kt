/*
 * Pairs a new gem with its target coordinate and its starting fromVirtualY value.
 */
package com.peltedex

data class GemSpawn(
    val fromVirtualY: Int,
    val to: Coordinate,
    val gem: Gem,
)
