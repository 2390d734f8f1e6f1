/*
 * Tests GameViewModel's scoring, star thresholds and stored progress by reaching its private
 * members through reflection. scoreForResolution is called directly, while endRound runs after a
 * finished round has been written into _uiState. The view model is built on Robolectric's
 * Application, so its progress goes to that application's SharedPreferences, and a second
 * GameViewModel reads back what the first one saved. Rounds ended earlier in a test count toward
 * the checks that follow them in the same test.
 */
package com.peltedex

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GameViewModelTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = GameViewModel(application)

    /**
     * Scores against level 1's profile; the lookup fails if the private method's parameter types
     * change.
     */
    private fun scoreFor(resolution: BoardClearResolution, cascadeIndex: Int): Int =
        GameViewModel::class.java
            .getDeclaredMethod("scoreForResolution", BoardClearResolution::class.java, LevelProfile::class.java, Int::class.java)
            .apply { isAccessible = true }
            .invoke(viewModel, resolution, levelProfileForLevel(1), cascadeIndex) as Int

    /** Ends a round of [levelId] that scored [score], the way the clock running out ends it. */
    private fun endRound(levelId: Int, score: Int): GameUiState {
        @Suppress("UNCHECKED_CAST")
        val state = GameViewModel::class.java.getDeclaredField("_uiState").apply { isAccessible = true }
            .get(viewModel) as MutableStateFlow<GameUiState>
        // A Playing state with no time left is the state the clock running out would leave; the
        // target is taken from targetScoreForLevel, so it matches the level.
        state.value = state.value.copy(
            appState = AppState.Playing,
            levelId = levelId,
            targetScore = targetScoreForLevel(levelId),
            score = score,
            timeRemainingMs = 0,
        )
        GameViewModel::class.java.getDeclaredMethod("endRound").apply { isAccessible = true }.invoke(viewModel)
        return viewModel.uiState.value
    }

    private fun stars(state: GameUiState) = (state.levelOutcomeState as? LevelOutcomeState.Completed)?.stars ?: 0

    @Test
    fun scoringMultipliesByTheCascadeStep() {
        val three = BoardClearResolution(setOf(Coordinate(0, 0), Coordinate(0, 1), Coordinate(0, 2)), emptyList(), 3)
        // The multiplier is cascadeIndex + 1: 3 cells make 300 at step 0 and 600 at step 1.
        assertEquals(300, scoreFor(three, 0))
        assertEquals(600, scoreFor(three, 1))
        val beam = three.copy(specialEffects = listOf(SpecialClearEffect.RowBeam(0, Coordinate(0, 0))))
        // The row beam adds 350 before the multiplier, and step 2 multiplies by 3: 650 * 3 = 1950.
        assertEquals((300 + 350) * 3, scoreFor(beam, 2))
    }

    @Test
    fun starsComeAtOnePointZeroOnePointTwoAndOnePointFiveTimesTheTarget() {
        // Level 1's target is 6500, so 6499 ends in TimeUp, 6500 earns one star, 7800 (1.2 times)
        // earns two, and 9750 (1.5 times) earns three.
        assertEquals(ModalState.TimeUp, endRound(1, 6499).modalState)
        assertEquals(1, stars(endRound(1, 6500)))
        assertEquals(1, stars(endRound(1, 7799)))
        assertEquals(2, stars(endRound(1, 7800)))
        assertEquals(2, stars(endRound(1, 9749)))
        assertEquals(3, stars(endRound(1, 9750)))
    }

    @Test
    fun progressKeepsTheHigherBestAndNeverUnlocksPastLevelEight() {
        endRound(1, 9750)
        // The lower replay keeps the best of 9750 and 3 stars; it unlocks nothing, since the first
        // round already unlocked level 2.
        val replay = endRound(1, 6500)
        assertEquals(9750, replay.progressState.bestScoreFor(1))
        assertEquals(3, replay.progressState.bestStarsFor(1))
        assertNull((replay.levelOutcomeState as LevelOutcomeState.Completed).unlockedLevel)

        // Completing level 8 leaves unlockedLevel at 8, and replaying it unlocks nothing.
        val last = endRound(8, 20500)
        assertEquals(8, last.progressState.unlockedLevel)
        assertNull((endRound(8, 30750).levelOutcomeState as LevelOutcomeState.Completed).unlockedLevel)
        // A fresh view model reads the stored progress back.
        assertEquals(8, GameViewModel(application).uiState.value.progressState.unlockedLevel)
    }

    @Test
    fun storedValuesOutsideTheirRangeAreClampedWhenLoaded() {
        // Writes straight into the preferences the view model loads when it is built; 12 must come
        // back as 8, and star counts must come back within 0 to 3.
        application.getSharedPreferences("gemcrusher_progress", Context.MODE_PRIVATE).edit()
            .putInt("unlocked_level", 12)
            .putInt("best_stars_2", 7)
            .putInt("best_stars_3", -1)
            .commit()
        val progress = GameViewModel(application).uiState.value.progressState
        assertEquals(8, progress.unlockedLevel)
        assertEquals(3, progress.bestStarsFor(2))
        assertEquals(0, progress.bestStarsFor(3))
    }
}
