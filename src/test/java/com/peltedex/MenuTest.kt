/*
 * Drives the menus through a launched MainActivity by visible text: splash, main menu, level map,
 * level intro and settings. AppHost runs as rule 0, so the view model factory is cleared and
 * MediaPlayer has media info before the empty compose rule attaches to whichever activity a test
 * launches. Relaunch tests close the activity and start a new one, so any setting, track or unlock
 * seen afterwards can only come from what the app stored.
 */
package com.peltedex

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MenuTest {
    @get:Rule(order = 0)
    val host = AppHost()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Joins the track_title node's text entries into one string for comparing.
     */
    private fun trackTitle(): String =
        compose.onNodeWithTag("track_title").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    @Test
    fun splashShowsTheWordmarkAndNameThenTheMainMenu() {
        host.launch()
        compose.onNodeWithContentDescription("Wordmark").assertIsDisplayed()
        compose.onNodeWithText("Gem Crusher").assertIsDisplayed()
        // click scrolls to the control before clicking it, since the menus scroll.
        compose.click("Continue")
        compose.onNodeWithText("Play").assertIsDisplayed()
        compose.onNodeWithText("Settings").assertIsDisplayed()
    }

    @Test
    fun mainMenuOpensTheLevelMapAndSettings() {
        host.launch()
        compose.click("Continue")
        compose.click("Play")
        compose.onNodeWithText("Level map").assertIsDisplayed()
        compose.click("Back")
        compose.click("Settings")
        compose.onNodeWithText("Reduced motion").assertIsDisplayed()
    }

    @Test
    fun aSwitchToggledInSettingsIsStillSetAfterARelaunch() {
        host.launch()
        compose.click("Continue")
        compose.click("Settings")
        // Large text starts off on a fresh install, and Music starts on; the last check after the
        // relaunch relies on that default.
        compose.onNodeWithText("Large text").assertIsOff()
        compose.click("Large text")
        compose.onNodeWithText("Large text").assertIsOn()

        host.relaunch()
        compose.click("Continue")
        compose.click("Settings")
        compose.onNodeWithText("Large text").assertIsOn()
        compose.onNodeWithText("Music").assertIsOn()
    }

    @Test
    fun themeMusicControlsChangeTheTrackAndKeepItAfterARelaunch() {
        val scenario = host.launch()
        compose.click("Continue")
        compose.click("Settings")
        // Theme music is already playing once the settings screen is open.
        assertTrue(host.themeMusicPlayer(scenario)!!.isPlaying)

        // Shuffle is turned off first, so Next and Previous step through a fixed order and
        // Previous returns to the first track.
        compose.click("Shuffle: on")
        val first = trackTitle()
        compose.click("Next")
        val second = trackTitle()
        assertNotEquals(first, second)
        compose.click("Previous")
        assertEquals(first, trackTitle())
        // The last Next leaves the second track chosen, which is the track the relaunch must
        // restore.
        compose.click("Next")

        // Moving down to CREATED pauses the player and resuming restarts it; the Music switch then
        // stops it while resumed.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(host.themeMusicPlayer(scenario)!!.isPlaying)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(host.themeMusicPlayer(scenario)!!.isPlaying)
        compose.click("Music")
        assertFalse(host.themeMusicPlayer(scenario)!!.isPlaying)

        host.relaunch()
        compose.click("Continue")
        compose.click("Settings")
        // Both the chosen track and the shuffle setting survive the relaunch.
        assertEquals(second, trackTitle())
        compose.onNodeWithText("Shuffle: off").assertIsDisplayed()
    }

    @Test
    fun aLockedLevelDoesNothingAndAnUnlockedOneOpensItsIntro() {
        host.launch()
        compose.click("Continue")
        compose.click("Play")
        // Level 2 is locked on a fresh install, so clicking it leaves the map showing.
        compose.click("Level 2")
        compose.onNodeWithText("Level map").assertIsDisplayed()

        compose.click("Level 1")
        compose.onNodeWithText("Difficulty: Relaxed").assertIsDisplayed()
        // Level 1's intro shows its target of 6500 and its round time of 130 s.
        compose.onNodeWithText("Target score: 6500").assertIsDisplayed()
        compose.onNodeWithText("Round time: 130 s").assertIsDisplayed()
    }

    @Test
    fun startShowsAFreshBoardWithTheLevelsTargetAndTime() {
        host.startLevelOne(compose)
        compose.onNodeWithText("Target: 6500").assertIsDisplayed()
        compose.onNodeWithText("Time: 130 s").assertIsDisplayed()
        compose.onNodeWithText("Score: 0").assertIsDisplayed()
        // One node per cell, found by the cell_ tag prefix.
        assertEquals(BoardRows * BoardColumns, compose.onAllNodes(isBoardCell).fetchSemanticsNodes().size)
    }
}
