/*
 * Runs a timed match-three round and the menus around it, keeping all screen state in one
 * immutable GameUiState that each action replaces through copy. Taps and swipes lead to
 * resolveSwap. Its coroutine swaps the gems, checks for matches, runs the resolveMatches cascade
 * of clear, gravity and spawn, and ends with checkRoundState. Short delays pace each step so the
 * UI can animate the phase it sees. A separate timer coroutine counts the clock down and freezes
 * while a modal shows. Once time reaches zero, endRound grades the score into stars, called either
 * by the timer or at the end of a move. Progress and settings are read from one SharedPreferences
 * file at construction and written back on change.
 */
package com.peltedex

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GameViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Does all board work: creating, swapping, matching, clearing, gravity and spawning. This
     * class only orders those calls and publishes their results.
     */
    private val engine = GameEngine()
    /**
     * One preferences file holds both the level progress keys and the settings keys, read here
     * once to seed the initial state.
     */
    private val preferences = application.getSharedPreferences(ProgressPrefsName, Context.MODE_PRIVATE)
    /**
     * The opening board uses the engine's no-argument createBoard, and startLevel later replaces
     * it. Every change goes through update with copy, so observers of uiState always get a whole
     * snapshot.
     */
    private val _uiState = MutableStateFlow(
        GameUiState(
            board = engine.createBoard(),
            settingsState = loadSettingsState(preferences),
            progressState = loadProgressState(preferences),
        ),
    )
    val uiState: StateFlow<GameUiState> = _uiState.asStateFlow()

    /**
     * Counts the round clock down. startTimer cancels any earlier job before launching, so only
     * one clock runs at a time.
     */
    private var timerJob: Job? = null
    // The running swap and its cascade, cancelled when the round is left or restarted.
    private var swapJob: Job? = null
    /**
     * Gem kinds of the level in play, set by startLevel and reused for spawns and for the
     * reshuffled board.
     */
    private var activeGemKinds: List<GemKind> = GameEngine.defaultGemKinds

    fun continueFromSplash() {
        _uiState.update {
            it.copy(
                appState = AppState.MainMenu,
                menuState = MenuState.MainMenu,
                modalState = ModalState.None,
            )
        }
    }

    fun openLevelMap() {
        // Stopping the timer and cancelling the swap coroutine first keeps a pending tick or
        // cascade step from writing into the state after the map is shown.
        stopTimer()
        swapJob?.cancel()
        _uiState.update {
            // After a win that unlocked a level, the map focuses that level, capped at the stored
            // unlocked level. Otherwise it stays on the level just played. Example: finishing
            // level 4 when unlockedLevel becomes 5 gives targetLevel 5.
            val targetLevel = (it.levelOutcomeState as? LevelOutcomeState.Completed)?.unlockedLevel
                ?.coerceAtMost(it.progressState.unlockedLevel)
                ?: it.levelId
            it.copy(
                appState = AppState.LevelMap,
                menuState = MenuState.LevelMap,
                modalState = ModalState.None,
                gameplayPhase = GameplayPhase.Idle,
                animationState = BoardAnimationState.None,
                levelId = targetLevel,
            )
        }
    }

    fun selectLevel(levelId: Int) {
        _uiState.update {
            // Locked levels are ignored: with unlockedLevel 3, selecting 4 returns the state
            // unchanged.
            if (levelId > it.progressState.unlockedLevel) {
                it
            } else {
                it.copy(
                    appState = AppState.LevelIntro,
                    menuState = MenuState.LevelIntro,
                    levelId = levelId,
                )
            }
        }
    }

    fun startLevel() {
        stopTimer()
        swapJob?.cancel()
        _uiState.update {
            // Round length and target score come from the level profile and are reset together
            // with score, cascade count and outcome.
            val profile = levelProfileForLevel(it.levelId)
            activeGemKinds = gemKindsForLevel(it.levelId)
            val board = engine.createBoard(activeGemKinds)
            it.copy(
                appState = AppState.Playing,
                menuState = MenuState.None,
                modalState = ModalState.None,
                gameplayPhase = GameplayPhase.Idle,
                animationState = BoardAnimationState.None,
                board = board,
                boardGeneration = it.boardGeneration + 1,
                selectedGem = null,
                hintCoordinates = null,
                score = 0,
                lastScoreGain = 0,
                cascadeCount = 1,
                timeRemainingMs = profile.roundDurationMs,
                totalDurationMs = profile.roundDurationMs,
                targetScore = profile.targetScore,
                levelOutcomeState = LevelOutcomeState.None,
                tutorialMessage = "Swipe a gem, or tap two adjacent gems, to swap.",
            )
        }
        // startTimer cancels any earlier timer job, so restarting a level never leaves two clocks
        // running.
        startTimer()
    }

    fun openSettings() {
        // The timer is left alone here. Its loop exits on its next tick because appState is no
        // longer Playing.
        _uiState.update {
            it.copy(
                appState = AppState.Settings,
                menuState = MenuState.SettingsMenu,
            )
        }
    }

    fun backToMenu() {
        stopTimer()
        swapJob?.cancel()
        _uiState.update {
            // Board, score and clock stay as they were; only selection and hint are cleared, and
            // startLevel resets the rest later.
            it.copy(
                appState = AppState.MainMenu,
                menuState = MenuState.MainMenu,
                modalState = ModalState.None,
                selectedGem = null,
                hintCoordinates = null,
            )
        }
    }

    fun pause() {
        // swapJob is not cancelled, so a cascade already running keeps updating the board behind
        // the pause menu.
        stopTimer()
        _uiState.update {
            it.copy(
                appState = AppState.Paused,
                modalState = ModalState.PauseMenu,
                hintCoordinates = null,
            )
        }
    }

    fun resume() {
        _uiState.update {
            it.copy(
                appState = AppState.Playing,
                modalState = ModalState.None,
            )
        }
        // The clock resumes from the timeRemainingMs kept in state, because the timer reads it on
        // every tick.
        startTimer()
    }

    fun requestRestart() {
        _uiState.update {
            // Only opens the confirmation. The clock freezes meanwhile because the timer skips
            // ticks whenever modalState is not None.
            it.copy(modalState = ModalState.RestartConfirmation)
        }
    }

    fun requestQuit() {
        _uiState.update {
            it.copy(modalState = ModalState.QuitConfirmation)
        }
    }

    fun dismissModal() {
        // Closes any in-round modal, including the no-valid-moves notice. It forces Playing and
        // Idle and restarts the timer, which is how play continues after a reshuffle.
        _uiState.update {
            it.copy(
                modalState = ModalState.None,
                appState = AppState.Playing,
                gameplayPhase = GameplayPhase.Idle,
                animationState = BoardAnimationState.None,
                hintCoordinates = null,
            )
        }
        startTimer()
    }

    fun dismissTutorial() {
        // Once cleared, the message stays empty until a hint, a special clear's message or a
        // reshuffle sets a new one.
        _uiState.update {
            it.copy(
                modalState = ModalState.None,
                tutorialMessage = null,
            )
        }
    }

    fun toggleSetting(update: (SettingsState) -> SettingsState) {
        _uiState.update {
            // The caller passes a transform of the current settings. The result is written to
            // preferences before it is published, so stored and shown values agree.
            val nextSettings = update(it.settingsState)
            saveSettingsState(preferences, nextSettings)
            it.copy(settingsState = nextSettings)
        }
    }

    fun showHint() {
        val state = _uiState.value
        // Hints are offered only in active play, with no modal and a non-empty board.
        if (state.appState != AppState.Playing || state.modalState != ModalState.None || state.board.cells.isEmpty()) {
            return
        }
        // A selection or a move in progress also blocks hints; only the Idle phase passes.
        if (state.gameplayPhase !is GameplayPhase.Idle) {
            return
        }
        // A null from findValidMove leaves the state unchanged.
        val hint = engine.findValidMove(state.board) ?: return
        _uiState.update {
            it.copy(
                hintCoordinates = hint,
                tutorialMessage = "Hint: swap the glowing gems.",
            )
        }
    }

    fun onCellTapped(coordinate: Coordinate) {
        val state = _uiState.value
        // Taps are ignored while input is locked or the board has no cells.
        if (state.isInputLocked || state.board.cells.isEmpty()) {
            return
        }
        val selected = state.selectedGem
        // First tap selects, tapping the same gem deselects, tapping an adjacent gem swaps the
        // pair, and any other gem becomes the new selection.
        when {
            selected == null -> {
                _uiState.update {
                    it.copy(
                        selectedGem = coordinate,
                        gameplayPhase = GameplayPhase.GemSelected(coordinate),
                        hintCoordinates = null,
                    )
                }
            }

            selected == coordinate -> {
                _uiState.update {
                    it.copy(
                        selectedGem = null,
                        gameplayPhase = GameplayPhase.Idle,
                        hintCoordinates = null,
                    )
                }
            }

            selected.isAdjacentTo(coordinate) -> resolveSwap(selected, coordinate)
            else -> {
                _uiState.update {
                    it.copy(
                        selectedGem = coordinate,
                        gameplayPhase = GameplayPhase.GemSelected(coordinate),
                        hintCoordinates = null,
                    )
                }
            }
        }
    }

    fun onCellSwiped(coordinate: Coordinate, direction: SwipeDirection) {
        val state = _uiState.value
        if (state.isInputLocked || state.board.cells.isEmpty()) {
            return
        }
        // Swipes skip selection and swap with the neighbour in the swipe direction. A swipe Up
        // from row 0 gives row -1, which fails the bounds check and is dropped.
        val neighbor = coordinate.neighbor(direction)
        if (!neighbor.isInsideBoard()) {
            return
        }
        resolveSwap(coordinate, neighbor)
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            // Each tick subtracts a fixed 50 ms rather than measured time, so a 60000 ms round
            // takes 1200 ticks.
            val tickMs = 50L
            while (true) {
                delay(tickMs)
                val current = _uiState.value
                // Any state other than Playing, such as a finished round, a menu or the pause
                // screen, ends the loop.
                if (current.appState != AppState.Playing) {
                    return@launch
                }
                // The clock is frozen while a modal is shown.
                if (current.modalState != ModalState.None) {
                    continue
                }
                // A clock already at zero makes the loop exit without calling endRound again.
                if (current.timeRemainingMs <= 0L) {
                    return@launch
                }
                // Clamped at zero, so a remaining 30 ms becomes 0 rather than -20.
                val newTime = (current.timeRemainingMs - tickMs).coerceAtLeast(0L)
                _uiState.update { it.copy(timeRemainingMs = newTime) }
                if (newTime <= 0L) {
                    // A move still resolving when the clock hits zero does not end the round here.
                    // checkRoundState after the cascade, or resolveSwap after a rejected swap's
                    // shake, sees timeRemainingMs <= 0 and calls endRound then. A gem merely
                    // selected is no move, so it ends the round too.
                    if (current.gameplayPhase is GameplayPhase.Idle || current.gameplayPhase is GameplayPhase.GemSelected) {
                        endRound()
                    }
                    return@launch
                }
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    private fun endRound() {
        // Stopping the timer first keeps a later tick from running against the outcome state.
        stopTimer()
        val state = _uiState.value
        // Stars come from score against target. With a target of 1000, 1500 or more gives 3, 1200
        // or more gives 2, 1000 or more gives 1, and less fails. The products are Doubles, so the
        // thresholds are not rounded.
        val earnedStars = when {
            state.score >= state.targetScore * 1.5 -> 3
            state.score >= state.targetScore * 1.2 -> 2
            state.score >= state.targetScore -> 1
            else -> 0
        }
        if (earnedStars > 0) {
            val currentProgress = state.progressState
            val nextProgress = progressAfterLevelComplete(
                levelId = state.levelId,
                score = state.score,
                stars = earnedStars,
                progress = currentProgress,
            )
            // Non-null only when this win raised the unlocked level, so replaying an earlier level
            // reports no new unlock.
            val unlockedLevel = nextProgress.unlockedLevel.takeIf { it > currentProgress.unlockedLevel }
            _uiState.update {
                it.copy(
                    appState = AppState.LevelComplete,
                    gameplayPhase = GameplayPhase.LevelComplete,
                    animationState = BoardAnimationState.LevelCompleteGlow,
                    modalState = ModalState.LevelComplete,
                    progressState = nextProgress,
                    levelOutcomeState = LevelOutcomeState.Completed(
                        score = it.score,
                        stars = earnedStars,
                        coinsEarned = earnedStars * 25,
                        unlockedLevel = unlockedLevel,
                    ),
                )
            }
        } else {
            // Every caller of endRound reaches it with the clock at zero, so a score below target
            // is reported as a time-up failure.
            _uiState.update {
                it.copy(
                    appState = AppState.LevelFailed,
                    gameplayPhase = GameplayPhase.TimeUp,
                    animationState = BoardAnimationState.LevelFailedDim,
                    modalState = ModalState.TimeUp,
                    levelOutcomeState = LevelOutcomeState.Failed(
                        reason = FailureReason.TimeUp,
                        score = it.score,
                    ),
                )
            }
        }
    }

    private fun resolveSwap(from: Coordinate, to: Coordinate) {
        // The whole move runs as one coroutine kept in swapJob, so leaving the round can cancel it
        // mid-cascade. Pacing: 130 ms for the swap, then 70 ms before evaluation or 190 ms of
        // shake.
        swapJob = viewModelScope.launch {
            val startingBoard = _uiState.value.board
            val swappedBoard = engine.swap(startingBoard, from, to)
            _uiState.update {
                it.copy(
                    selectedGem = null,
                    hintCoordinates = null,
                    gameplayPhase = GameplayPhase.Swapping(from, to),
                    animationState = BoardAnimationState.SwapAnimation(from, to),
                    board = swappedBoard,
                    lastScoreGain = 0,
                    cascadeCount = 1,
                )
            }
            delay(130L)

            // A swap can set off specials without forming a line, so each direction is asked
            // separately. Results are keyed by coordinate, and if both name the same coordinate
            // the second entry replaces the first.
            val forcedSpecialTargets = buildMap {
                engine.specialTargetForSwap(swappedBoard, from, to)?.let { put(it.first, it.second) }
                engine.specialTargetForSwap(swappedBoard, to, from)?.let { put(it.first, it.second) }
            }
            // The two swapped cells are passed here, while later cascade passes call
            // findMatchResults without them.
            val initialMatches = engine.findMatchResults(swappedBoard, setOf(from, to))
            if (initialMatches.isNotEmpty() || forcedSpecialTargets.isNotEmpty()) {
                _uiState.update {
                    it.copy(
                        gameplayPhase = GameplayPhase.EvaluatingBoard,
                        animationState = BoardAnimationState.None,
                        hintCoordinates = null,
                    )
                }
                delay(70L)
                resolveMatches(swappedBoard, initialMatches, forcedSpecialTargets, cascadeIndex = 0)
            } else {
                // With neither a match nor a special, the swap is undone by restoring the starting
                // board while the shake plays.
                _uiState.update {
                    it.copy(
                        gameplayPhase = GameplayPhase.InvalidSwap(from, to),
                        animationState = BoardAnimationState.InvalidSwapShake(from, to),
                        board = startingBoard,
                        hintCoordinates = null,
                    )
                }
                delay(190L)
                _uiState.update {
                    it.copy(
                        gameplayPhase = GameplayPhase.Idle,
                        animationState = BoardAnimationState.None,
                    )
                }
                if (_uiState.value.timeRemainingMs <= 0L) {
                    endRound()
                }
            }
        }
    }

    /**
     * Loops while a pass yields matches or forced targets. Each pass scores the clear, shows the
     * burst, clears and creates specials, drops gems, spawns new ones, then searches the whole
     * board again. Forced special targets apply only to the first pass. cascadeIndex starts at 0,
     * so the first clear scores times 1 and the next times 2.
     */
    private suspend fun resolveMatches(
        board: Board,
        matches: List<MatchResult>,
        forcedSpecialTargets: Map<Coordinate, GemKind?>,
        cascadeIndex: Int,
    ) {
        var currentBoard = board
        var currentMatches = matches
        var pendingForcedSpecialTargets = forcedSpecialTargets
        var localCascade = cascadeIndex
        var pointsAdded = 0

        while (currentMatches.isNotEmpty() || pendingForcedSpecialTargets.isNotEmpty()) {
            // The profile is looked up again on each pass from the current levelId.
            val profile = levelProfileForLevel(_uiState.value.levelId)
            val resolution = engine.resolveClear(
                board = currentBoard,
                matchResults = currentMatches,
                forcedSpecialTargets = pendingForcedSpecialTargets,
            )
            val scoreGain = scoreForResolution(resolution, profile, localCascade)
            // pointsAdded totals the whole move for checkRoundState, while lastScoreGain shows
            // only the latest pass.
            pointsAdded += scoreGain
            _uiState.update {
                it.copy(
                    gameplayPhase = GameplayPhase.ClearingGems(resolution.cellsToClear),
                    animationState = BoardAnimationState.ClearBurst(
                        cells = resolution.cellsToClear,
                        effects = resolution.specialEffects,
                    ),
                    score = it.score + scoreGain,
                    lastScoreGain = scoreGain,
                    cascadeCount = localCascade + 1,
                    hintCoordinates = null,
                    tutorialMessage = resolution.specialMessage ?: it.tutorialMessage,
                )
            }
            delay(160L)

            // During the burst the published board is still the pre-clear one. The cleared board
            // first appears with the gravity update below.
            currentBoard = engine.clearAndCreate(
                board = currentBoard,
                cellsToClear = resolution.cellsToClear,
                specialCreations = resolution.specialCreations,
            )
            val withGravity = engine.applyGravity(currentBoard)
            currentBoard = withGravity.first
            val movements = withGravity.second
            _uiState.update {
                it.copy(
                    gameplayPhase = GameplayPhase.ApplyingGravity(movements),
                    animationState = BoardAnimationState.GravityFall(movements),
                    board = currentBoard,
                )
            }
            delay(190L)

            val spawnResult = engine.spawn(currentBoard, activeGemKinds)
            currentBoard = spawnResult.first
            val spawns = spawnResult.second
            _uiState.update {
                it.copy(
                    gameplayPhase = GameplayPhase.SpawningGems(spawns),
                    animationState = BoardAnimationState.SpawnDrop(spawns),
                    board = currentBoard,
                )
            }
            delay(190L)

            // Later passes search the whole board, so gems that land in a line start a new
            // cascade.
            currentMatches = engine.findMatchResults(currentBoard)
            pendingForcedSpecialTargets = emptyMap()
            localCascade += 1
        }
        checkRoundState(pointsAdded)
    }

    /**
     * Runs once per move after the cascade: first the time check, then the valid-move check, each
     * after a short pause for its phase.
     */
    private suspend fun checkRoundState(lastMoveScore: Int) {
        _uiState.update {
            it.copy(
                gameplayPhase = GameplayPhase.CheckingObjectives,
                animationState = BoardAnimationState.None,
            )
        }
        delay(110L)
        val state = _uiState.value
        if (state.timeRemainingMs <= 0L) {
            endRound()
            return
        }

        _uiState.update {
            it.copy(
                gameplayPhase = GameplayPhase.CheckingValidMoves,
                animationState = BoardAnimationState.None,
            )
        }
        delay(100L)
        // The clock may also run out during this check, which the timer left unended as well.
        if (_uiState.value.timeRemainingMs <= 0L) {
            endRound()
            return
        }
        // With no move left, a fresh board replaces the old one and the NoValidMoves modal opens.
        // The phase stays NoValidMoves and the clock stays frozen until dismissModal returns to
        // Idle.
        if (!engine.hasValidMove(state.board)) {
            val reshuffled = engine.createBoard(activeGemKinds)
            _uiState.update {
                it.copy(
                    gameplayPhase = GameplayPhase.NoValidMoves,
                    animationState = BoardAnimationState.ShuffleSpin,
                    board = reshuffled,
                    boardGeneration = it.boardGeneration + 1,
                    modalState = ModalState.NoValidMoves,
                    hintCoordinates = null,
                    tutorialMessage = "No valid moves remained, so the board was reshuffled.",
                )
            }
            return
        }

        _uiState.update {
            it.copy(
                gameplayPhase = GameplayPhase.Idle,
                animationState = BoardAnimationState.None,
                hintCoordinates = null,
                tutorialMessage = if (lastMoveScore > 0) null else it.tutorialMessage,
            )
        }
    }

    private fun gemKindsForLevel(levelId: Int): List<GemKind> = GameEngine.defaultGemKinds

    private fun scoreForResolution(
        resolution: BoardClearResolution,
        profile: LevelProfile,
        cascadeIndex: Int,
    ): Int {
        // Example: 5 cells at 10 points, plus one Bomb created with a bonus of 100, gives 50 + 250
        // = 300. On cascadeIndex 1 that is doubled to 600.
        val cascadeMultiplier = cascadeIndex + 1
        val basePoints = resolution.scoreCellCount * profile.baseCellPoints
        val creationPoints = resolution.specialCreations.sumOf { creation ->
            when (creation.gem.special) {
                GemSpecial.ColorClear -> profile.specialCreateBonus + 300
                GemSpecial.Bomb -> profile.specialCreateBonus + 150
                GemSpecial.RowClear, GemSpecial.ColumnClear -> profile.specialCreateBonus
                // A creation with no special kind scores nothing.
                null -> 0
            }
        }
        val effectPoints = resolution.specialEffects.sumOf { effect ->
            when (effect) {
                is SpecialClearEffect.RowBeam, is SpecialClearEffect.ColumnBeam -> profile.specialClearBonus
                is SpecialClearEffect.BombPulse -> profile.specialClearBonus + 250
                is SpecialClearEffect.ColorPulse -> profile.specialClearBonus + 500
            }
        }
        return (basePoints + creationPoints + effectPoints) * cascadeMultiplier
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled on clear as well, which also stops any swap coroutine.
        timerJob?.cancel()
    }

    private fun progressAfterLevelComplete(
        levelId: Int,
        score: Int,
        stars: Int,
        progress: PlayerProgressState,
    ): PlayerProgressState {
        // Progress only moves up. unlockedLevel becomes at least the next level, capped at
        // MaxPlayableLevels, and best score and stars keep the higher of old and new. Example:
        // winning level 3 with 2 stars when the best is 3 keeps 3.
        val nextProgress = progress.copy(
            unlockedLevel = maxOf(
                progress.unlockedLevel,
                (levelId + 1).coerceAtMost(MaxPlayableLevels),
            ),
            bestScores = progress.bestScores + (
                levelId to maxOf(progress.bestScoreFor(levelId), score)
            ),
            bestStars = progress.bestStars + (
                levelId to maxOf(progress.bestStarsFor(levelId), stars)
            ),
        )
        // Saved before returning so stored progress matches what endRound publishes. The androidx
        // edit block applies asynchronously by default.
        saveProgressState(preferences, nextProgress)
        return nextProgress
    }

    companion object {
        private const val ProgressPrefsName = "gemcrusher_progress"
        private const val KeyUnlockedLevel = "unlocked_level"

        private fun loadProgressState(preferences: SharedPreferences): PlayerProgressState {
            // The stored value is clamped, so an out-of-range unlocked level reads back within 1
            // to MaxPlayableLevels.
            val unlockedLevel = preferences.getInt(KeyUnlockedLevel, 1)
                .coerceIn(1, MaxPlayableLevels)
            val bestScores = (1..MaxPlayableLevels).mapNotNull { levelId ->
                val score = preferences.getInt(bestScoreKey(levelId), 0)
                // Zero, the default for a missing key, counts as no score, so such levels are left
                // out of the map.
                if (score > 0) {
                    levelId to score
                } else {
                    null
                }
            }.toMap()
            val bestStars = (1..MaxPlayableLevels).mapNotNull { levelId ->
                val stars = preferences.getInt(bestStarsKey(levelId), 0)
                if (stars > 0) {
                    // Any positive stored star count is clamped into 1 to 3.
                    levelId to stars.coerceIn(1, 3)
                } else {
                    null
                }
            }.toMap()
            return PlayerProgressState(
                unlockedLevel = unlockedLevel,
                bestScores = bestScores,
                bestStars = bestStars,
            )
        }

        private fun saveProgressState(preferences: SharedPreferences, progress: PlayerProgressState) {
            // Every level is written on each save, including zeros, which loadProgressState then
            // skips.
            preferences.edit {
                putInt(KeyUnlockedLevel, progress.unlockedLevel.coerceIn(1, MaxPlayableLevels))
                for (levelId in 1..MaxPlayableLevels) {
                    putInt(bestScoreKey(levelId), progress.bestScoreFor(levelId))
                    putInt(bestStarsKey(levelId), progress.bestStarsFor(levelId).coerceIn(0, 3))
                }
            }
        }

        /**
         * Key names must stay the same between save and load, or stored progress is no longer
         * found.
         */
        private fun bestScoreKey(levelId: Int): String = "best_score_$levelId"

        private fun bestStarsKey(levelId: Int): String = "best_stars_$levelId"

        /**
         * With nothing stored, music, sound effects and haptics default to on and the display aids
         * to off.
         */
        private fun loadSettingsState(preferences: SharedPreferences): SettingsState = SettingsState(
            musicEnabled = preferences.getBoolean("settings_music", true),
            sfxEnabled = preferences.getBoolean("settings_sfx", true),
            hapticsEnabled = preferences.getBoolean("settings_haptics", true),
            reducedMotionEnabled = preferences.getBoolean("settings_reduced_motion", false),
            colorBlindModeEnabled = preferences.getBoolean("settings_color_blind", false),
            highContrastModeEnabled = preferences.getBoolean("settings_high_contrast", false),
            largeTextEnabled = preferences.getBoolean("settings_large_text", false),
        )

        private fun saveSettingsState(preferences: SharedPreferences, settings: SettingsState) {
            // Keys match loadSettingsState one for one.
            preferences.edit {
                putBoolean("settings_music", settings.musicEnabled)
                putBoolean("settings_sfx", settings.sfxEnabled)
                putBoolean("settings_haptics", settings.hapticsEnabled)
                putBoolean("settings_reduced_motion", settings.reducedMotionEnabled)
                putBoolean("settings_color_blind", settings.colorBlindModeEnabled)
                putBoolean("settings_high_contrast", settings.highContrastModeEnabled)
                putBoolean("settings_large_text", settings.largeTextEnabled)
            }
        }
    }
}

/**
 * Rows grow downward and columns to the right, so Up is row - 1 and Left is col - 1.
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
    // Both ranges exclude their upper end, so the last valid row is BoardRows - 1 and the last
    // column BoardColumns - 1.
    return row in 0 until BoardRows && col in 0 until BoardColumns
}
