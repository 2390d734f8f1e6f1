package com.peltedex

import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/**
 * Starts MainActivity the way a launcher does, and as often as a test relaunches it. Before each
 * test it gives Robolectric's MediaPlayer its media info (the host's stand-in for audio decoding)
 * and clears lifecycle's cached AndroidViewModelFactory, which would otherwise keep the first
 * test's Application and its SharedPreferences.
 */
class AppHost : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        clearViewModelFactory()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    override fun after() {
        scenarios.forEach { it.close() }
        clearViewModelFactory()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /** Goes from the splash through the map to a fresh round of level 1. */
    fun startLevelOne(compose: ComposeTestRule): ActivityScenario<MainActivity> {
        val scenario = launch()
        compose.click("Continue")
        compose.click("Play")
        compose.click("Level 1")
        compose.click("Start")
        return scenario
    }

    fun relaunch(): ActivityScenario<MainActivity> {
        scenarios.forEach { it.close() }
        return launch()
    }

    fun <T> activityField(scenario: ActivityScenario<MainActivity>, name: String): T {
        var value: Any? = null
        scenario.onActivity { activity ->
            value = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    fun viewModel(scenario: ActivityScenario<MainActivity>): GameViewModel {
        var viewModel: GameViewModel? = null
        scenario.onActivity { viewModel = ViewModelProvider(it)[GameViewModel::class.java] }
        return viewModel!!
    }

    /** Sets the running view model's state, for one that play reaches only by chance or after minutes. */
    fun setState(scenario: ActivityScenario<MainActivity>, change: (GameUiState) -> GameUiState) {
        @Suppress("UNCHECKED_CAST")
        val state = GameViewModel::class.java.getDeclaredField("_uiState").apply { isAccessible = true }
            .get(viewModel(scenario)) as MutableStateFlow<GameUiState>
        state.value = change(state.value)
    }

    fun themeMusicPlayer(scenario: ActivityScenario<MainActivity>): MediaPlayer? = activityField(scenario, "themeMusicPlayer")

    private fun clearViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
}

/**
 * Lets the game's own clock (coroutine delays on the main looper) run for [ms], letting Compose
 * draw after every [stepMs], so each step of the view model is seen as a player would see it.
 */
fun ComposeTestRule.advance(ms: Long, stepMs: Long = 10) {
    repeat((ms / stepMs).toInt()) {
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
        waitForIdle()
    }
}

val isBoardCell = SemanticsMatcher("is a board cell") {
    it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("cell_") == true
}

/** Clicks a control outside any scrolling menu, such as the play screen's and the modals'. */
fun ComposeTestRule.press(text: String) {
    onNodeWithText(text).performClick()
    waitForIdle()
}

fun ComposeTestRule.click(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}
