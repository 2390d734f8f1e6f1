/*
 * Drives and reads the play screen only through Compose semantics. Cells are found by their
 * "cell_row_col" test tags, their kinds come from the first word of each cell's content
 * description, and numbers come from visible text nodes. A private GameEngine works on boards read
 * this way, so a test can compare what the engine predicts with what the screen then shows.
 * Methods that tap wait for idle so that the next read sees the recomposed screen.
 */
package com.peltedex

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick

/** What a player sees and touches on the play screen. */
class BoardScreen(private val compose: ComposeTestRule) {
    /**
     * Used only to predict matches on boards read from the screen; the app's own engine is never
     * touched.
     */
    private val engine = GameEngine()

    fun cell(at: Coordinate) = compose.onNodeWithTag("cell_${at.row}_${at.col}")

    fun tap(at: Coordinate) {
        cell(at).performClick()
        compose.waitForIdle()
    }

    /** The board as the screen shows it, read from each cell's description. */
    fun board(): Board = Board(
        List(BoardRows) { row ->
            MutableList(BoardColumns) { col ->
                val description = cell(Coordinate(row, col)).fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
                // The id is always 0 here, so tests compare boards through kinds() rather than as
                // whole gems.
                Gem(0, GemKind.valueOf(description.substringBefore(' ')))
            }
        },
    )

    /**
     * Each adjacent pair appears once, as a cell with its lower or right neighbour, in row-major
     * order; pairs that would step past the last row or column are dropped.
     */
    private fun neighbourPairs(): List<Pair<Coordinate, Coordinate>> =
        (0 until BoardRows).flatMap { row ->
            (0 until BoardColumns).flatMap { col ->
                listOf(Coordinate(row + 1, col), Coordinate(row, col + 1))
                    .filter { it.row < BoardRows && it.col < BoardColumns }
                    .map { Coordinate(row, col) to it }
            }
        }

    /**
     * first throws NoSuchElementException if every adjacent swap on the board makes a match.
     */
    fun pairMatchingNothing(board: Board) =
        neighbourPairs().first { (from, to) -> engine.findMatches(engine.swap(board, from, to)).isEmpty() }

    fun kinds(board: Board) = board.cells.map { row -> row.map { it?.kind } }

    /** The number shown after [prefix], as in "Score: 120", "+120" or "Time: 12 s". */
    fun shown(prefix: String): Int = compose.onAllNodes(SemanticsMatcher("has text") { true }).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        .map { it.text.removeSuffix(" s") }
        .single { it.startsWith(prefix) && it.removePrefix(prefix).toIntOrNull() != null }
        .removePrefix(prefix).toInt()

    /**
     * Throws unless exactly one text reads as "Score: " followed by a whole number.
     */
    fun score(): Int = shown("Score: ")

    /**
     * A tag such as "cell_3_4" splits into row 3 and column 4; cells come back in semantics-tree
     * order, which callers destructure as from and to.
     */
    fun hintedCells(): List<Coordinate> =
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Hint"))
            .fetchSemanticsNodes().map { node ->
                val (row, col) = node.config[SemanticsProperties.TestTag].removePrefix("cell_").split('_').map(String::toInt)
                Coordinate(row, col)
            }
}
