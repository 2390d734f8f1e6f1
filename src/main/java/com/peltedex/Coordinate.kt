/*
 * Grid position with a test for orthogonal adjacency at Manhattan distance one.
 */
package com.peltedex

data class Coordinate(
    val row: Int,
    val col: Int
) {
    fun isAdjacentTo(other: Coordinate): Boolean =
        kotlin.math.abs(row - other.row) + kotlin.math.abs(col - other.col) == 1
}
