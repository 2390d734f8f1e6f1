package com.peltedex

import android.media.SoundPool
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlayTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val engine = GameEngine()

    private fun startLevelOne(): ActivityScenario<MainActivity> {
        val scenario = host.launch()
        compose.click("Continue")
        compose.click("Play")
        compose.click("Level 1")
        compose.click("Start")
        return scenario
    }

    private fun cell(at: Coordinate) = compose.onNodeWithTag("cell_${at.row}_${at.col}")

    private fun tap(at: Coordinate) {
        cell(at).performClick()
        compose.waitForIdle()
    }

    /** The board as the screen shows it, read from each cell's description. */
    private fun boardOnScreen(): Board = Board(
        List(BoardRows) { row ->
            MutableList(BoardColumns) { col ->
                val description = cell(Coordinate(row, col)).fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
                Gem(0, GemKind.valueOf(description.substringBefore(' ')))
            }
        },
    )

    private fun kinds(board: Board) = board.cells.map { row -> row.map { it?.kind } }

    /** The number shown after [prefix], as in "Score: 120" or "+120". */
    private fun shown(prefix: String): Int = compose.onAllNodes(SemanticsMatcher("text") { true }).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
        .map { it.text }
        .single { it.startsWith(prefix) && it.removePrefix(prefix).toIntOrNull() != null }
        .removePrefix(prefix).toInt()

    private fun score(): Int = shown("Score: ")

    private fun hintedCells(): List<Coordinate> =
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Hint"))
            .fetchSemanticsNodes().map { node ->
                val (row, col) = node.config[SemanticsProperties.TestTag].removePrefix("cell_").split('_').map(String::toInt)
                Coordinate(row, col)
            }

    private fun neighbourPairs(): List<Pair<Coordinate, Coordinate>> =
        (0 until BoardRows).flatMap { row ->
            (0 until BoardColumns).flatMap { col ->
                listOf(Coordinate(row + 1, col), Coordinate(row, col + 1))
                    .filter { it.row < BoardRows && it.col < BoardColumns }
                    .map { Coordinate(row, col) to it }
            }
        }

    private fun pairMatchingNothing(board: Board) =
        neighbourPairs().first { (from, to) -> engine.findMatches(engine.swap(board, from, to)).isEmpty() }

    @Test
    fun tapSelectsDeselectsReselectsAndANeighbourSwapsThenShakesBackWhenNothingMatches() {
        startLevelOne()
        val board = boardOnScreen()
        val (from, to) = pairMatchingNothing(board)
        val far = Coordinate((from.row + 4) % BoardRows, (from.col + 3) % BoardColumns)

        tap(from)
        cell(from).assertIsSelected()
        tap(from)
        cell(from).assertIsNotSelected()
        tap(far)
        tap(from)
        cell(far).assertIsNotSelected()
        cell(from).assertIsSelected()

        tap(to)
        assertEquals(kinds(engine.swap(board, from, to)), kinds(boardOnScreen()))
        compose.advance(500)
        assertEquals(kinds(board), kinds(boardOnScreen()))
        assertEquals(0, score())
    }

    @Test
    fun aSwipeSwapsAndASwipeOffTheEdgeIsIgnored() {
        startLevelOne()
        val board = boardOnScreen()
        cell(Coordinate(0, 0)).performTouchInput { swipeUp() }
        cell(Coordinate(0, 0)).performTouchInput { swipeLeft() }
        compose.advance(500)
        assertEquals(kinds(board), kinds(boardOnScreen()))
        cell(Coordinate(0, 0)).assertIsNotSelected()

        val move = engine.findValidMove(board)!!
        cell(move.from).performTouchInput { if (move.to.col > move.from.col) swipeRight() else swipeDown() }
        compose.advance(3000)
        assertTrue(score() > 0)
    }

    @Test
    fun theHintGlowsOnOneValidSwap() {
        startLevelOne()
        compose.onNodeWithText("Hint").performClick()
        compose.waitForIdle()
        val (from, to) = hintedCells()
        assertTrue(from.isAdjacentTo(to))
        assertTrue(engine.findMatches(engine.swap(boardOnScreen(), from, to)).isNotEmpty())
    }

    @Test
    fun theHintedSwapClearsGemsAndRaisesTheScore() {
        startLevelOne()
        compose.onNodeWithText("Hint").performClick()
        compose.waitForIdle()
        val (from, to) = hintedCells()
        val board = boardOnScreen()
        tap(from)
        tap(to)
        compose.advance(3000)
        val score = score()
        assertTrue(score > 0)
        assertNotEquals(kinds(engine.swap(board, from, to)), kinds(boardOnScreen()))
        assertTrue(shown("+") in 1..score)
    }

    @Test
    fun theTutorialTipDismisses() {
        startLevelOne()
        compose.onNodeWithText("Swipe a gem, or tap two adjacent gems, to swap.").assertIsDisplayed()
        compose.onNodeWithText("Got it").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Swipe a gem, or tap two adjacent gems, to swap.").assertDoesNotExist()
    }

    @Test
    fun eachSoundPlaysAtItsMomentAndNoneWhileSoundEffectsAreOff() {
        val scenario = startLevelOne()
        val pool = shadowOf(host.activityField<SoundPool>(scenario, "uiSoundPool"))
        fun played(vararg sounds: Int): Boolean = sounds.any(pool::wasResourcePlayed).also { pool.clearPlayed() }
        assertTrue(played(R.raw.ui_confirm, R.raw.ui_confirm_2))

        val board = boardOnScreen()
        val (from, to) = pairMatchingNothing(board)
        tap(from)
        assertTrue(played(R.raw.ui_gem_tap, R.raw.impact_gem_light, R.raw.impact_gem_light_2))
        tap(from)
        assertTrue(played(R.raw.ui_release, R.raw.ui_release_2))
        tap(from)
        pool.clearPlayed()
        tap(to)
        compose.advance(500)
        assertTrue(played(R.raw.impact_swap_invalid, R.raw.impact_swap_invalid_2, R.raw.impact_swap_invalid_3))

        compose.onNodeWithText("Hint").performClick()
        compose.waitForIdle()
        assertTrue(played(R.raw.ui_scan, R.raw.ui_scan_2))
        val (hintFrom, hintTo) = hintedCells()
        tap(hintFrom)
        pool.clearPlayed()
        tap(hintTo)
        compose.advance(400)
        assertTrue(pool.wasResourcePlayed(R.raw.impact_swap_valid) || pool.wasResourcePlayed(R.raw.impact_swap_valid_2))
        assertTrue(
            listOf(R.raw.impact_gem_clear, R.raw.impact_gem_clear_2, R.raw.impact_gem_clear_3, R.raw.impact_gem_light,
                R.raw.impact_gem_light_2, R.raw.impact_gem_light_3).any(pool::wasResourcePlayed),
        )
        compose.advance(3000)

        compose.onNodeWithText("Pause").performClick()
        compose.waitForIdle()
        assertTrue(played(R.raw.ui_pause, R.raw.ui_pause_2))

        val relaunched = host.relaunch()
        compose.click("Continue")
        compose.click("Settings")
        compose.click("Sound effects")
        val silentPool = shadowOf(host.activityField<SoundPool>(relaunched, "uiSoundPool"))
        silentPool.clearPlayed()
        compose.click("Back")
        compose.click("Play")
        compose.click("Level 1")
        compose.click("Start")
        tap(Coordinate(0, 0))
        assertFalse(R.raw::class.java.fields.any { silentPool.wasResourcePlayed(it.getInt(null)) })
    }
}
