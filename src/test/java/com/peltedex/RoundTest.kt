/*
 * Plays whole rounds of level 1: pausing, restarting and quitting, the clock running out, reaching
 * the target, and the reshuffle after a board with no move. Time passes only through advance, in
 * larger steps where seconds of play are needed. AppHost.setState and reflection on the view model
 * put the round into states that play reaches rarely, such as a nearly empty clock in a chosen
 * phase or a board with no move. Checks read the screen afterwards, so each relies on the view
 * model's state having been drawn first.
 */
package com.peltedex

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class RoundTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val screen = BoardScreen(compose)

    /**
     * True if any node's text is exactly the given text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Taps only when the hint marks exactly two cells, then lets 1.5 s of the cascade play out.
     */
    private fun playHintedSwap() {
        compose.press("Hint")
        val hinted = screen.hintedCells()
        if (hinted.size == 2) {
            screen.tap(hinted[0])
            screen.tap(hinted[1])
        }
        compose.advance(1500, stepMs = 50)
    }

    @Test
    fun pauseStopsTheClockAndRestartAndQuitAskFirst() {
        host.startLevelOne(compose)
        // After 2 s the clock has moved, so the paused value lies below the start.
        compose.advance(2000, stepMs = 100)
        compose.press("Pause")
        val pausedAt = screen.shown("Time: ")
        compose.advance(3000, stepMs = 100)
        // While paused, 3 s of looper time leave the shown time unchanged.
        assertEquals(pausedAt, screen.shown("Time: "))
        compose.press("Resume")
        compose.advance(3000, stepMs = 100)
        assertTrue(screen.shown("Time: ") < pausedAt)

        // Paused mid-cascade, the old swap reaches neither the restarted round's board nor its score.
        compose.press("Hint")
        val (from, to) = screen.hintedCells()
        screen.tap(from)
        screen.tap(to)
        // 250 ms in, the first clear has scored, but the cascade is still running when the pause
        // comes.
        compose.advance(250)
        assertTrue(screen.score() > 0)
        compose.press("Pause")
        compose.press("Restart")
        compose.onNodeWithText("Restart this level?").assertIsDisplayed()
        compose.press("Restart level")
        compose.onNodeWithText("Time: 130 s").assertIsDisplayed()
        val restarted = screen.kinds(screen.board())
        // A further second of looper time would let any leftover cascade land; the score must stay
        // 0 and the board unchanged.
        compose.advance(1000)
        compose.onNodeWithText("Score: 0").assertIsDisplayed()
        assertEquals(restarted, screen.kinds(screen.board()))

        compose.press("Pause")
        compose.press("Quit")
        compose.onNodeWithText("Quit this level?").assertIsDisplayed()
        // Cancel returns to the pause menu, where Resume shows.
        compose.press("Cancel")
        compose.onNodeWithText("Resume").assertIsDisplayed()
        compose.press("Quit")
        compose.press("Quit level")
        compose.onNodeWithText("Level map").assertIsDisplayed()
    }

    @Test
    fun aRoundThatRunsOutBelowItsTargetEndsInTimeUp() {
        val scenario = host.startLevelOne(compose)
        // A gem still selected when the clock runs out does not hold the round open.
        screen.tap(Coordinate(4, 2))
        // 200 s in 1 s steps runs well past the 130 s round.
        compose.advance(200_000, stepMs = 1000)
        compose.onNodeWithText("Time up").assertIsDisplayed()
        compose.onNodeWithText("Score 0 of 6500").assertIsDisplayed()
        compose.onNodeWithText("Level map").assertIsDisplayed()
        compose.press("Retry")
        compose.onNodeWithText("Time: 130 s").assertIsDisplayed()

        // Nor does a swap that matches nothing and is still shaking back.
        val (from, to) = screen.pairMatchingNothing(screen.board())
        screen.tap(from)
        // Only 200 ms are left when the swap that matches nothing starts shaking back.
        host.setState(scenario) { it.copy(timeRemainingMs = 200) }
        screen.tap(to)
        compose.advance(1000)
        compose.onNodeWithText("Time up").assertIsDisplayed()

        // Nor does a clock that runs out while the board is checked for moves after a swap.
        compose.press("Retry")
        compose.press("Hint")
        val (hintFrom, hintTo) = screen.hintedCells()
        screen.tap(hintFrom)
        screen.tap(hintTo)
        // Steps 10 ms at a time until the view model reaches CheckingValidMoves, then leaves the
        // clock only 50 ms.
        while (host.viewModel(scenario).uiState.value.gameplayPhase != GameplayPhase.CheckingValidMoves) compose.advance(10)
        host.setState(scenario) { it.copy(timeRemainingMs = 50) }
        compose.advance(1000)
        compose.onNodeWithText("Time up").assertIsDisplayed()
    }

    @Test
    fun aRoundThatReachesItsTargetCompletesAndItsProgressSurvivesARelaunch() {
        host.startLevelOne(compose)
        // Plays hinted swaps until the round ends either way, dismissing the no-moves notice
        // whenever it shows.
        while (!shows("Level complete") && !shows("Time up")) {
            if (shows("No valid moves")) compose.press("OK")
            playHintedSwap()
        }
        compose.onNodeWithText("Level 2 unlocked").assertIsDisplayed()
        val score = screen.score()
        // Stars from the final score against 6500: 9750 or more gives three, 7800 or more gives
        // two.
        val stars = when {
            score >= 6500 * 1.5 -> 3
            score >= 6500 * 1.2 -> 2
            else -> 1
        }
        val starText = "★".repeat(stars) + "☆".repeat(3 - stars)
        compose.onNodeWithText(starText).assertIsDisplayed()
        // The coins shown are 25 per star, so two stars show 50.
        compose.onNodeWithText("${stars * 25}").assertIsDisplayed()
        compose.onNodeWithText("Coins").assertIsDisplayed()

        compose.press("Next")
        // Level 2 is no longer locked, and level 3 still is.
        compose.onNode(hasText("Level 2") and hasText("Locked")).assertDoesNotExist()
        compose.onNode(hasText("Level 3") and hasText("Locked")).assertIsDisplayed()

        host.relaunch()
        compose.click("Continue")
        compose.click("Play")
        compose.onNode(hasText("Level 2") and hasText("Locked")).assertDoesNotExist()
        // Level 1's map entry shows its best score and its stars, separated by two spaces.
        compose.onNode(hasText("Level 1") and hasText("Best $score  $starText")).assertIsDisplayed()
    }

    @Test
    fun aBoardWithNoValidMoveIsReplacedAndItsNoticeDismissesBackToPlay() {
        val scenario = host.startLevelOne(compose)
        // The program itself never deals a board without moves, so this one is set in the view
        // model: the kinds in row r run shifted by 2r, which leaves no move, except that column
        // 0's top three become Hearts once (2, 0) and (2, 1) are swapped. The engine's random
        // source then refills them with the very kinds of that pattern.
        val kinds = GameEngine.defaultGemKinds
        val cells = List(BoardRows) { row -> MutableList<Gem?>(BoardColumns) { col -> Gem(0, kinds[(col + 2 * row) % kinds.size]) } }
        cells[0][0] = Gem(0, GemKind.Heart)
        cells[1][0] = Gem(0, GemKind.Heart)
        // (2, 0) holds the pattern's kind for (2, 1), so after the swap (2, 1) holds just what the
        // pattern puts there.
        cells[2][0] = Gem(0, kinds[(1 + 4) % kinds.size])
        cells[2][1] = Gem(0, GemKind.Heart)
        // Serves the first three nextInt calls with 0, 2 and 4; after that, Default answers.
        val refill = ArrayDeque(listOf(0, 2, 4))
        GameViewModel::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(
            host.viewModel(scenario),
            GameEngine(object : Random() {
                // nextBits goes to Default, so every other draw from this source comes from
                // Default.
                override fun nextBits(bitCount: Int) = Default.nextBits(bitCount)
                override fun nextInt(until: Int) = refill.removeFirstOrNull() ?: Default.nextInt(until)
            }),
        )
        // The board is set through setState, so the engine never deals it.
        host.setState(scenario) { it.copy(board = Board(cells)) }
        compose.waitForIdle()
        val noMoves = screen.board()

        screen.tap(Coordinate(2, 0))
        screen.tap(Coordinate(2, 1))
        compose.advance(1500, stepMs = 50)
        compose.onNodeWithText("The board was reshuffled.").assertIsDisplayed()
        // The reshuffled board differs from the one that was set.
        assertNotEquals(screen.kinds(noMoves), screen.kinds(screen.board()))
        val time = screen.shown("Time: ")
        compose.advance(3000, stepMs = 100)
        // While the notice shows, the clock does not run.
        assertEquals(time, screen.shown("Time: "))

        compose.press("OK")
        compose.onNodeWithText("The board was reshuffled.").assertDoesNotExist()
        compose.advance(3000, stepMs = 100)
        // Once the notice is dismissed, the clock runs again.
        assertTrue(screen.shown("Time: ") < time)
    }
}
