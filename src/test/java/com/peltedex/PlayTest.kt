/*
 * Plays level 1 through the screen as a player does, with taps, swipes and the Hint button.
 * BoardScreen reads the board, and a separate GameEngine predicts what a swap should do. Timed
 * effects show only while advance runs the main looper, so each check after a swap first waits for
 * the swap, the shake back or the cascade to finish. The sound test reads the activity's SoundPool
 * shadow and clears its record of played sounds between steps, so each assertion covers only the
 * action just taken.
 */
package com.peltedex

import android.media.SoundPool
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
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
    private val screen = BoardScreen(compose)

    @Test
    fun tapSelectsDeselectsReselectsAndANeighbourSwapsThenShakesBackWhenNothingMatches() {
        host.startLevelOne(compose)
        val board = screen.board()
        val (from, to) = screen.pairMatchingNothing(board)
        // A cell well away from from, used to show that tapping a cell that is not a neighbour
        // moves the selection instead of swapping.
        val far = Coordinate((from.row + 4) % BoardRows, (from.col + 3) % BoardColumns)

        screen.tap(from)
        screen.cell(from).assertIsSelected()
        screen.tap(from)
        screen.cell(from).assertIsNotSelected()
        screen.tap(far)
        // Tapping from while far is selected moves the selection back, with no swap.
        screen.tap(from)
        screen.cell(far).assertIsNotSelected()
        screen.cell(from).assertIsSelected()

        screen.tap(to)
        // Straight after the tap the screen shows the swapped kinds; 500 ms later the swap, which
        // matches nothing, has gone back.
        assertEquals(screen.kinds(engine.swap(board, from, to)), screen.kinds(screen.board()))
        compose.advance(500)
        assertEquals(screen.kinds(board), screen.kinds(screen.board()))
        assertEquals(0, screen.score())
    }

    @Test
    fun aSwipeSwapsAndASwipeOffTheEdgeIsIgnored() {
        host.startLevelOne(compose)
        val board = screen.board()
        // Swipes off the top and left edges from the corner have nowhere to go, so nothing changes
        // and nothing stays selected.
        screen.cell(Coordinate(0, 0)).performTouchInput { swipeUp() }
        screen.cell(Coordinate(0, 0)).performTouchInput { swipeLeft() }
        compose.advance(500)
        assertEquals(screen.kinds(board), screen.kinds(screen.board()))
        screen.cell(Coordinate(0, 0)).assertIsNotSelected()

        val move = engine.findValidMove(board)!!
        // The swipe goes right when to lies to the right of from, and down otherwise.
        screen.cell(move.from).performTouchInput { if (move.to.col > move.from.col) swipeRight() else swipeDown() }
        compose.advance(3000)
        // 3000 ms lets the cascade finish and the score update.
        assertTrue(screen.score() > 0)
    }

    @Test
    fun theHintGlowsOnOneValidSwap() {
        host.startLevelOne(compose)
        compose.press("Hint")
        // Takes the first two hinted cells; fewer than two throws.
        val (from, to) = screen.hintedCells()
        assertTrue(from.isAdjacentTo(to))
        assertTrue(engine.findMatches(engine.swap(screen.board(), from, to)).isNotEmpty())
    }

    @Test
    fun theHintedSwapClearsGemsAndRaisesTheScore() {
        host.startLevelOne(compose)
        compose.press("Hint")
        val (from, to) = screen.hintedCells()
        val board = screen.board()
        screen.tap(from)
        screen.tap(to)
        compose.advance(3000)
        val score = screen.score()
        assertTrue(score > 0)
        // The cleared gems have been refilled, so the board differs from the plain swap.
        assertNotEquals(screen.kinds(engine.swap(board, from, to)), screen.kinds(screen.board()))
        // The "+" popup shows one gain, which lies between 1 and the total score.
        assertTrue(screen.shown("+") in 1..score)
    }

    @Test
    fun theTutorialTipDismisses() {
        host.startLevelOne(compose)
        compose.onNodeWithText("Swipe a gem, or tap two adjacent gems, to swap.").assertIsDisplayed()
        compose.press("Got it")
        compose.onNodeWithText("Swipe a gem, or tap two adjacent gems, to swap.").assertDoesNotExist()
    }

    @Test
    fun eachSoundPlaysAtItsMomentAndNoneWhileSoundEffectsAreOff() {
        val scenario = host.startLevelOne(compose)
        // Reads the private uiSoundPool field and wraps it in its Robolectric shadow.
        val pool = shadowOf(host.activityField<SoundPool>(scenario, "uiSoundPool"))
        // Passes if any of the given variants played, then clears the record so that the next call
        // sees only new sounds.
        fun played(vararg sounds: Int): Boolean = sounds.any(pool::wasResourcePlayed).also { pool.clearPlayed() }
        // Start, pressed inside startLevelOne, already played a confirm sound.
        assertTrue(played(R.raw.ui_confirm, R.raw.ui_confirm_2))

        val board = screen.board()
        val (from, to) = screen.pairMatchingNothing(board)
        screen.tap(from)
        assertTrue(played(R.raw.ui_gem_tap, R.raw.impact_gem_light, R.raw.impact_gem_light_2))
        screen.tap(from)
        assertTrue(played(R.raw.ui_release, R.raw.ui_release_2))
        // The third tap selects from again; its sound is cleared so that the next check sees only
        // the swap's sounds.
        screen.tap(from)
        pool.clearPlayed()
        screen.tap(to)
        compose.advance(500)
        assertTrue(played(R.raw.impact_swap_invalid, R.raw.impact_swap_invalid_2, R.raw.impact_swap_invalid_3))

        compose.press("Hint")
        assertTrue(played(R.raw.ui_scan, R.raw.ui_scan_2))
        val (hintFrom, hintTo) = screen.hintedCells()
        screen.tap(hintFrom)
        pool.clearPlayed()
        screen.tap(hintTo)
        // 400 ms is long enough for the valid swap's sound and the first clear sounds.
        compose.advance(400)
        assertTrue(pool.wasResourcePlayed(R.raw.impact_swap_valid) || pool.wasResourcePlayed(R.raw.impact_swap_valid_2))
        assertTrue(
            listOf(R.raw.impact_gem_clear, R.raw.impact_gem_clear_2, R.raw.impact_gem_clear_3, R.raw.impact_gem_light,
                R.raw.impact_gem_light_2, R.raw.impact_gem_light_3).any(pool::wasResourcePlayed),
        )
        // Lets the cascade finish before pausing.
        compose.advance(3000)

        compose.press("Pause")
        assertTrue(played(R.raw.ui_pause, R.raw.ui_pause_2))

        val relaunched = host.relaunch()
        compose.click("Continue")
        compose.click("Settings")
        // Sound effects are switched off before the record is cleared, so the switch's own sound
        // is not counted.
        compose.click("Sound effects")
        val silentPool = shadowOf(host.activityField<SoundPool>(relaunched, "uiSoundPool"))
        silentPool.clearPlayed()
        compose.click("Back")
        compose.click("Play")
        compose.click("Level 1")
        compose.click("Start")
        screen.tap(Coordinate(0, 0))
        // Checks every id declared in R.raw through reflection, so no sound at all may play after
        // the switch.
        assertFalse(R.raw::class.java.fields.any { silentPool.wasResourcePlayed(it.getInt(null)) })
    }
}
