package com.peltedex

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GameViewModelTest {
    private val viewModel = GameViewModel(ApplicationProvider.getApplicationContext<Application>())

    private fun scoreFor(resolution: BoardClearResolution, cascadeIndex: Int): Int =
        GameViewModel::class.java
            .getDeclaredMethod("scoreForResolution", BoardClearResolution::class.java, LevelProfile::class.java, Int::class.java)
            .apply { isAccessible = true }
            .invoke(viewModel, resolution, levelProfileForLevel(1), cascadeIndex) as Int

    @Test
    fun scoringMultipliesByTheCascadeStep() {
        val three = BoardClearResolution(setOf(Coordinate(0, 0), Coordinate(0, 1), Coordinate(0, 2)), emptyList(), 3)
        assertEquals(300, scoreFor(three, 0))
        assertEquals(600, scoreFor(three, 1))
        val beam = three.copy(specialEffects = listOf(SpecialClearEffect.RowBeam(0, Coordinate(0, 0))))
        assertEquals((300 + 350) * 3, scoreFor(beam, 2))
    }
}
