package com.peltedex

/**
 * Each row is copied, so edits to the result leave the board's row lists untouched.
 */
private fun Board.mutableCells(): MutableList<MutableList<Gem>> =
    cells.map { it.toMutableList() }.toMutableList()

/**
 * A row or column out of range gives null instead of throwing.
 */
private fun Board.kindAt(row: Int, col: Int): GemKind? =
    cells.getOrNull(row)?.getOrNull(col)?.kind

private fun Board.gemAt(coordinate: Coordinate): Gem? =
    cells.getOrNull(coordinate.row)?.getOrNull(coordinate.col)

private fun Coordinate.isInside(): Boolean =
    row in 0 until BoardRows && col in 0 until BoardColumns

/**
 * Edge cells get three neighbours and corners two; there are never diagonals.
 */
private fun Coordinate.neighbors(): List<Coordinate> =
    listOf(
        Coordinate(row - 1, col),
        Coordinate(row + 1, col),
        Coordinate(row, col - 1),
        Coordinate(row, col + 1)
    ).filter { it.isInside() }
