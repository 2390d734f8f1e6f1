/*
 * Pairs a Gem with a Coordinate; as a data class it compares by value.
 */
package com.peltedex

data class SpecialCreation(
    val coordinate: Coordinate,
    val gem: Gem,
)
