package com.peltedex

/**
 * Rows grow downward, so Up is row - 1; the result may lie off the board.
 */
private fun Coordinate.neighbor(direction: SwipeDirection): Coordinate {
    return when (direction) {
        SwipeDirection.Up -> Coordinate(row - 1, col)
        SwipeDirection.Down -> Coordinate(row + 1, col)
        SwipeDirection.Left -> Coordinate(row, col - 1)
        SwipeDirection.Right -> Coordinate(row, col + 1)
    }
}

// The board is 9 rows by 6 columns.
private fun Coordinate.isInsideBoard(): Boolean {
    return row in 0 until 9 && col in 0 until 6
}
