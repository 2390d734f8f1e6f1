/*
 * Checks GameEngine's board logic: which special a match creates and where, what each special
 * clears and fires, how gravity and spawning refill holes, and that new boards open with no match
 * and a move. Most tests start from the private board() pattern, which has neither a match nor a
 * valid move, and overwrite a few cells with Hearts so that only the intended match exists.
 * Cleared cells are compared as sets, so their order is never checked, while specialEffects are
 * compared as a list, in order.
 */
package com.peltedex

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Runs under Robolectric, the host here: Kotlin's Random looks for Android's Build class. */
@RunWith(AndroidJUnit4::class)
class GameEngineTest {
    private val engine = GameEngine()
    /**
     * The shifting pattern in board() depends on this list's order and size.
     */
    private val kinds = GameEngine.defaultGemKinds

    /**
     * A board with no match anywhere: row r is the kind list shifted by 2r. [overrides] then sets
     * single cells, with a special where given.
     */
    private fun board(vararg overrides: Pair<Coordinate, Gem>): Board {
        // Cell (r, c) holds kinds[(c + 2r) mod size], so each row is the one above it shifted by
        // two places.
        val cells = List(BoardRows) { row -> MutableList<Gem?>(BoardColumns) { col -> Gem(0, kinds[(col + 2 * row) % kinds.size]) } }
        // An override replaces the whole gem, so a Heart placed here carries any special given
        // with it.
        overrides.forEach { (at, gem) -> cells[at.row][at.col] = gem }
        return Board(cells)
    }

    private fun heart(row: Int, col: Int, special: GemSpecial? = null) = Coordinate(row, col) to Gem(0, GemKind.Heart, special)

    private fun row(row: Int) = (0 until BoardColumns).map { Coordinate(row, it) }.toSet()

    private fun column(col: Int) = (0 until BoardRows).map { Coordinate(it, col) }.toSet()

    @Test
    fun aStraightFourMakesALineClearerAtTheSwappedCellAndClearsTheRest() {
        // Hearts fill columns 0 to 3 of row 4; passing (4, 1) as the swapped cell puts the
        // RowClear there, and resolveClear leaves that cell out of the cells it clears.
        val horizontal = board(heart(4, 0), heart(4, 1), heart(4, 2), heart(4, 3))
        val rowMatch = engine.findMatchResults(horizontal, setOf(Coordinate(4, 1))).single()
        assertEquals(GemSpecial.RowClear, rowMatch.specialToCreate)
        val rowClear = engine.resolveClear(horizontal, listOf(rowMatch))
        assertEquals(setOf(Coordinate(4, 0), Coordinate(4, 2), Coordinate(4, 3)), rowClear.cellsToClear)
        assertEquals(Coordinate(4, 1), rowClear.specialCreations.single().coordinate)
        assertEquals(GemSpecial.RowClear, rowClear.specialCreations.single().gem.special)

        val vertical = board(heart(2, 5), heart(3, 5), heart(4, 5), heart(5, 5))
        // A vertical four gives a ColumnClear, again placed at the swapped cell (5, 5).
        val columnMatch = engine.findMatchResults(vertical, setOf(Coordinate(5, 5))).single()
        assertEquals(GemSpecial.ColumnClear, columnMatch.specialToCreate)
        assertEquals(Coordinate(5, 5), columnMatch.specialCoordinate)
    }

    @Test
    fun anLMakesABombAndAFiveMakesAColourClear() {
        val l = board(heart(2, 0), heart(3, 0), heart(4, 0), heart(4, 1), heart(4, 2))
        // With no swapped cell given, the Bomb goes to (4, 0), the corner shared by both arms of
        // the L.
        val bomb = engine.findMatchResults(l).single()
        assertEquals(GemSpecial.Bomb, bomb.specialToCreate)
        assertEquals(Coordinate(4, 0), bomb.specialCoordinate)

        val five = board(heart(4, 0), heart(4, 1), heart(4, 2), heart(4, 3), heart(4, 4))
        // The five's middle cell (4, 2) gets the ColorClear.
        val colour = engine.findMatchResults(five).single()
        assertEquals(GemSpecial.ColorClear, colour.specialToCreate)
        assertEquals(Coordinate(4, 2), colour.specialCoordinate)
    }

    @Test
    fun eachSpecialClearsItsAreaAndFiresTheSpecialsInIt() {
        val centre = Coordinate(4, 2)
        // No matches are passed; the map alone marks (4, 2) as fired, with the kind a ColorClear
        // targets.
        fun fired(special: GemSpecial, target: GemKind? = null) =
            engine.resolveClear(board(heart(4, 2, special)), emptyList(), mapOf(centre to target))

        assertEquals(row(4), fired(GemSpecial.RowClear).cellsToClear)
        assertEquals(column(2), fired(GemSpecial.ColumnClear).cellsToClear)
        // The Bomb clears the 3 by 3 square around (4, 2): rows 3 to 5, columns 1 to 3.
        val square = (3..5).flatMap { r -> (1..3).map { c -> Coordinate(r, c) } }.toSet()
        assertEquals(square, fired(GemSpecial.Bomb).cellsToClear)
        val emeralds = board().cells.flatMapIndexed { r, gems ->
            gems.indices.filter { c -> gems[c]?.kind == GemKind.Emerald }.map { c -> Coordinate(r, c) }
        }.toSet()
        // Every Emerald of the base pattern is cleared, plus the ColorClear's own cell, which
        // holds a Heart.
        assertEquals(emeralds + centre, fired(GemSpecial.ColorClear, GemKind.Emerald).cellsToClear)

        // A plain three that holds a row clearer fires it; the column clearer in that row fires too.
        val chained = board(heart(4, 0), heart(4, 1, GemSpecial.RowClear), heart(4, 2), heart(4, 5, GemSpecial.ColumnClear))
        val resolution = engine.resolveClear(chained, engine.findMatchResults(chained))
        // Row 4 comes from the row beam; column 5 comes from the column clearer that the beam
        // reaches.
        assertEquals(row(4) + column(5), resolution.cellsToClear)
        assertEquals(
            listOf(SpecialClearEffect.RowBeam(4, Coordinate(4, 1)), SpecialClearEffect.ColumnBeam(5, Coordinate(4, 5))),
            resolution.specialEffects,
        )
    }

    @Test
    fun gravityAndSpawnLeaveNoEmptyCell() {
        val start = board()
        // Two holes at the foot of column 0 and one at (3, 4).
        val cleared = engine.clear(start, setOf(Coordinate(8, 0), Coordinate(7, 0), Coordinate(3, 4)))
        val (fallen, movements) = engine.applyGravity(cleared)
        // The gem at (6, 0) drops two rows into the lowest hole.
        assertEquals(start.cells[6][0], fallen.cells[8][0])
        assertEquals(GemMovement(Coordinate(6, 0), Coordinate(8, 0)), movements.first { it.from == Coordinate(6, 0) })
        assertEquals(start.cells[2][4], fallen.cells[3][4])

        val (filled, spawns) = engine.spawn(fallen)
        assertTrue(filled.cells.all { row -> row.all { it != null } })
        // New gems appear only at the tops of the columns: two in column 0 and one in column 4.
        assertEquals(setOf(Coordinate(0, 0), Coordinate(1, 0), Coordinate(0, 4)), spawns.map { it.to }.toSet())
    }

    @Test
    fun aNewBoardStartsWithNoMatchAndAtLeastOneMove() {
        // Twenty tries, since createBoard deals at random.
        repeat(20) {
            val board = engine.createBoard()
            assertTrue(engine.findMatches(board).isEmpty())
            assertTrue(engine.hasValidMove(board))
        }
        // The shifted pattern is the contrary case: no swap on it makes a match.
        assertFalse(engine.hasValidMove(board()))
    }
}
