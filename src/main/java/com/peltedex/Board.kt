/*
 * Holds the gem grid as nested mutable lists; null means an empty cell.
 */
package com.peltedex

data class Board(
    val cells: List<MutableList<Gem?>>,
)
