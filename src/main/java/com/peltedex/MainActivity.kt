/*
 * Runs the game's single activity and all of its Compose screens: the activity plays looping theme
 * music, short sound effects and stores the chosen track, while the composables draw menus,
 * settings, the level map and the play board from the view model's GameUiState. State flows one
 * way, from GameViewModel.uiState into GemCrusherApp, which picks a screen by appState, and user
 * actions go back as view-model calls. Audio is reached through two composition locals the
 * activity provides, a sound player and a ThemeMusicControls snapshot, so screens never touch the
 * activity itself. The board animates each engine step by reading a per-animation 0-to-1 progress
 * in graphics layers and draw passes, with sounds and haptics fired from effects keyed on the same
 * state.
 */
package com.peltedex

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

class MainActivity : ComponentActivity() {
    /**
     * Created through viewModels(), so it outlives configuration changes; its uiState is read
     * directly as .value in onCreate and in tap handlers, and collected in composition.
     */
    private val viewModel: GameViewModel by viewModels()
    /**
     * Null before the first start and after each release; pausing keeps it, so onStart resumes the
     * same track where it stopped.
     */
    private var themeMusicPlayer: MediaPlayer? = null
    /**
     * A plain field rather than Compose state: onCreate seeds it from the view model so onStart
     * can act before any composition, and the musicEnabled effect keeps it in step afterwards.
     */
    private var themeMusicEnabled = true
    /**
     * Compose state, so changing it recomposes setContent and rebuilds the ThemeMusicControls that
     * the Settings screen reads.
     */
    private var currentThemeTrackIndex by mutableStateOf(0)
    /**
     * Also Compose state, for the Shuffle button label; persisted together with the track index.
     */
    private var themeShuffleEnabled by mutableStateOf(true)
    /**
     * Loaded as whether preferences already hold an index, so shuffle picks a random first track
     * only on a run with no saved index; later runs resume the saved track.
     */
    private var hasSelectedInitialThemeTrack = false
    /**
     * Built in onCreate before setContent, because composables may call playUiSound as soon as
     * they appear, and released in onDestroy.
     */
    private lateinit var uiSoundPool: SoundPool
    /**
     * Each sound maps to the SoundPool ids of its variants; playUiSound picks one at random so
     * repeated sounds vary.
     */
    private val uiSoundIds = mutableMapOf<UiSound, List<Int>>()
    /**
     * Mirrors the sfxEnabled setting through an effect in onCreate; playUiSound checks it on every
     * call.
     */
    private var sfxEnabled = true
    /**
     * The persisted index refers to positions in this list, and Previous or Next without shuffle
     * walk it in this order, wrapping at both ends.
     */
    private val themeTracks = listOf(
        ThemeTrack("The Best in the Business", "Dedication 2", R.raw.theme_d2_01_the_best_in_the_business),
        ThemeTrack("Get 'Em", "Dedication 2", R.raw.theme_d2_02_get_em),
        ThemeTrack("They Still Like Me", "Dedication 2", R.raw.theme_d2_03_they_still_like_me),
        ThemeTrack("I'm the Best Rapper Alive", "Dedication 2", R.raw.theme_d2_04_im_the_best_rapper_alive),
        ThemeTrack("Cannon (AMG Remix)", "Dedication 2", R.raw.theme_d2_05_cannon_amg_remix),
        ThemeTrack("SportsCenter", "Dedication 2", R.raw.theme_d2_07_sportscenter),
        ThemeTrack("Spitter", "Dedication 2", R.raw.theme_d2_09_spitter),
        ThemeTrack("South Muzik", "Dedication 2", R.raw.theme_d2_10_south_muzik),
        ThemeTrack("Dedication 2", "Dedication 2", R.raw.theme_d2_12_dedication_2),
        ThemeTrack("Poppin Them Bottles", "Dedication 2", R.raw.theme_d2_14_poppin_them_bottles),
        ThemeTrack("What U Kno", "Dedication 2", R.raw.theme_d2_15_what_u_kno),
        ThemeTrack("Where da Cash At", "Dedication 2", R.raw.theme_d2_16_where_da_cash_at),
        ThemeTrack("Ridin wit the AK", "Dedication 2", R.raw.theme_d2_17_ridin_wit_the_ak),
        ThemeTrack("Weezy on the Streetz of N.O.", "Dedication 2", R.raw.theme_d2_18_weezy_on_the_streetz_of_no),
        ThemeTrack("Walk It Off", "Dedication 2", R.raw.theme_d2_19_walk_it_off),
        ThemeTrack("Hustlin", "Dedication 2", R.raw.theme_d2_20_hustlin),
        ThemeTrack("Gettin Some Head", "Dedication 2", R.raw.theme_d2_21_gettin_some_head),
        ThemeTrack("A Dedication After Disaster", "Dedication 2", R.raw.theme_d2_22_a_dedication_after_disaster),
        ThemeTrack("No Other", "Dedication 2", R.raw.theme_d2_23_no_other),
        ThemeTrack("Outta Here", "Dedication 2", R.raw.theme_d2_24_outta_here),
        ThemeTrack("Georgia... Bush", "Dedication 2", R.raw.theme_d2_25_georgia_bush),
        ThemeTrack("Luv Scars K.O. 1600", "Luv Is Rage 1.5", R.raw.theme_uzi_01_luv_scars_ko_1600),
        ThemeTrack("Luv Scars K.O. 1600 (OGG)", "Luv Is Rage 1.5", R.raw.theme_uzi_01_luv_scars_ko_1600_ogg),
        ThemeTrack("XO TOUR Llif3", "Luv Is Rage 1.5", R.raw.theme_uzi_02_xo_tour_life),
        ThemeTrack("XO TOUR Llif3 (OGG)", "Luv Is Rage 1.5", R.raw.theme_uzi_02_xo_tour_life_ogg),
        ThemeTrack("Boring Shit", "Luv Is Rage 1.5", R.raw.theme_uzi_03_boring_shit),
        ThemeTrack("Boring Shit (OGG)", "Luv Is Rage 1.5", R.raw.theme_uzi_03_boring_shit_ogg),
        ThemeTrack("YSL", "Luv Is Rage 1.5", R.raw.theme_uzi_04_ysl),
        ThemeTrack("YSL (OGG)", "Luv Is Rage 1.5", R.raw.theme_uzi_04_ysl_ogg),
        ThemeTrack("Shake Data", "Gem Crusher Themes", R.raw.theme_shakedata),
        ThemeTrack("On the Low", "Gem Crusher Themes", R.raw.theme_lucki_on_the_low),
        ThemeTrack("Supoha Freestyle", "Gem Crusher Themes", R.raw.theme_supoha_freestyle),
        ThemeTrack("Mafia", "Gem Crusher Themes", R.raw.theme_mafia),
        ThemeTrack("Trap Soul", "Gem Crusher Themes", R.raw.theme_trapsoul),
        ThemeTrack("Teenage Fever Alt", "Gem Crusher Themes", R.raw.theme_teenage_fever_alt),
        ThemeTrack("Teenage Fever", "Gem Crusher Themes", R.raw.theme_teenage_fever),
        ThemeTrack("Born for This", "Gem Crusher Themes", R.raw.theme_born_for_this),
        ThemeTrack("Backbreaker", "Gem Crusher Themes", R.raw.theme_backbreaker),
        ThemeTrack("Paris", "Gem Crusher Themes", R.raw.theme_paris),
        ThemeTrack("808 Trap Super Bass", "Gem Crusher Themes", R.raw.theme_808_trap_super_bass),
        ThemeTrack("Contract", "Gem Crusher Themes", R.raw.theme_contract),
        ThemeTrack("Brinks", "Gem Crusher Themes", R.raw.theme_brinks),
        ThemeTrack("Endurance", "Gem Crusher Themes", R.raw.theme_endurance),
        ThemeTrack("Hook Run It Up", "Gem Crusher Themes", R.raw.theme_hook_run_it_up)
    )

    /**
     * coerceIn keeps the getter from throwing even if the index ever leaves the list's range.
     */
    private val currentThemeTrack: ThemeTrack
        get() = themeTracks[currentThemeTrackIndex.coerceIn(themeTracks.indices)]

    /**
     * Order matters: saved music state loads first so the first composition shows the right track,
     * the music flag is seeded for onStart, and the sound pool exists before any composable can
     * play a sound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadThemeMusicState()
        themeMusicEnabled = viewModel.uiState.value.settingsState.musicEnabled
        createUiSoundPool()
        setContent {
            // Collection stops while the activity is below STARTED, so the screens and the effects
            // below react only while visible.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()

            // Runs on the first composition and on every change; startThemeMusic returns early if
            // the player is already playing, so a start already made by onStart is not repeated.
            LaunchedEffect(uiState.settingsState.musicEnabled) {
                setThemeMusicEnabled(uiState.settingsState.musicEnabled)
            }

            LaunchedEffect(uiState.settingsState.sfxEnabled) {
                sfxEnabled = uiState.settingsState.sfxEnabled
            }

            // Both providers are rebuilt on every recomposition of this block; since the track
            // index and shuffle flag are state, the controls always carry the current title,
            // collection and label.
            CompositionLocalProvider(
                LocalUiSoundPlayer provides ::playUiSound,
                LocalThemeMusicControls provides ThemeMusicControls(
                    trackTitle = currentThemeTrack.title,
                    collectionName = currentThemeTrack.collection,
                    shuffleEnabled = themeShuffleEnabled,
                    onPrevious = ::previousThemeTrack,
                    onNext = ::nextThemeTrack,
                    onToggleShuffle = ::toggleThemeShuffle
                )
            ) {
                GemCrusherApp(
                    uiState = uiState,
                    viewModel = viewModel
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart follows onCreate and every return from the background, so music resumes here
        // rather than in onCreate.
        if (themeMusicEnabled) startThemeMusic()
    }

    override fun onStop() {
        // Pauses rather than releases, keeping the player and its position for the next onStart.
        stopThemeMusic()
        super.onStop()
    }

    override fun onDestroy() {
        // The player and the pool are released only here, when the activity is finished.
        releaseThemeMusicPlayer()
        uiSoundPool.release()
        super.onDestroy()
    }

    private fun setThemeMusicEnabled(enabled: Boolean) {
        themeMusicEnabled = enabled
        if (enabled) startThemeMusic() else stopThemeMusic()
    }

    private fun startThemeMusic() {
        // Guards against restarting a playing track from the top when both onStart and the
        // settings effect call in.
        if (themeMusicPlayer?.isPlaying == true) return
        // The one-time first choice: with shuffle on it replaces the default or saved index with a
        // random different one, then saves so later runs skip this branch.
        if (!hasSelectedInitialThemeTrack) {
            if (themeShuffleEnabled) currentThemeTrackIndex = randomDifferentTrackIndex()
            hasSelectedInitialThemeTrack = true
            saveThemeMusicState()
        }

        // Reuses a paused player so playback continues; a new player is made only after a release
        // or on the first start.
        val player = themeMusicPlayer ?: createThemeMusicPlayer(currentThemeTrackIndex).also {
            themeMusicPlayer = it
        }
        player.start()
    }

    private fun stopThemeMusic() {
        // pause keeps the position; the player is not released, so memory stays held until a track
        // change or onDestroy.
        themeMusicPlayer?.pause()
    }

    private fun releaseThemeMusicPlayer() {
        // Nulling the field is what makes the next startThemeMusic build a player for the new
        // current index.
        themeMusicPlayer?.release()
        themeMusicPlayer = null
    }

    private fun previousThemeTrack() {
        switchThemeTrack(-1)
    }

    private fun nextThemeTrack() {
        switchThemeTrack(1)
    }

    private fun switchThemeTrack(offset: Int) {
        // Next with shuffle on jumps to a random different track, but Previous always steps back
        // by one; mod keeps the result non-negative, so index 0 with offset -1 wraps to the last
        // index.
        currentThemeTrackIndex = if (themeShuffleEnabled && offset > 0) {
            randomDifferentTrackIndex()
        } else {
            (currentThemeTrackIndex + offset).mod(themeTracks.size)
        }
        saveThemeMusicState()
        // A MediaPlayer is tied to one resource, so a track change must release it; with music off
        // only the index changes, and the next start builds the player for it.
        releaseThemeMusicPlayer()
        if (themeMusicEnabled) startThemeMusic()
    }

    private fun createThemeMusicPlayer(trackIndex: Int): MediaPlayer {
        // The index is clamped again because the completion listener and track switches may change
        // currentThemeTrackIndex between calls.
        return MediaPlayer.create(this, themeTracks[trackIndex.coerceIn(themeTracks.indices)].resourceId).apply {
            // Fixed left and right volume of 0.65 on the player's 0-to-1 scale, quieter than the
            // 0.75 used for sound effects.
            setVolume(0.65f, 0.65f)
            // Tracks play once each, not looped: on completion the finished player is released,
            // the next index chosen and saved, and a fresh player started if music is still on.
            setOnCompletionListener {
                releaseThemeMusicPlayer()
                currentThemeTrackIndex = if (themeShuffleEnabled) {
                    randomDifferentTrackIndex()
                } else {
                    (currentThemeTrackIndex + 1) % themeTracks.size
                }
                saveThemeMusicState()
                if (themeMusicEnabled) startThemeMusic()
            }
        }
    }

    private fun createUiSoundPool() {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Up to 10 sounds can play at once; SoundPool limits further streams by priority, and
        // every play here uses the same priority.
        uiSoundPool = SoundPool.Builder()
            .setAudioAttributes(attributes)
            .setMaxStreams(10)
            .build()
        // All 19 UiSound constants get at least one id here, so playUiSound finds a non-empty list
        // for every sound once this has run.
        uiSoundIds.putAll(
            mapOf(
                UiSound.Click to loadUiSounds(R.raw.ui_click, R.raw.ui_click_2, R.raw.ui_click_3),
                UiSound.Confirm to loadUiSounds(R.raw.ui_confirm, R.raw.ui_confirm_2),
                UiSound.Cancel to loadUiSounds(R.raw.ui_cancel, R.raw.ui_cancel_2),
                UiSound.GemTap to loadUiSounds(R.raw.ui_gem_tap, R.raw.impact_gem_light, R.raw.impact_gem_light_2),
                UiSound.Release to loadUiSounds(R.raw.ui_release, R.raw.ui_release_2),
                UiSound.Switch to loadUiSounds(R.raw.ui_switch, R.raw.ui_switch_2),
                UiSound.Pause to loadUiSounds(R.raw.ui_pause, R.raw.ui_pause_2),
                UiSound.Success to loadUiSounds(R.raw.ui_success, R.raw.impact_level_complete),
                UiSound.ImpactGemLight to loadUiSounds(R.raw.impact_gem_light, R.raw.impact_gem_light_2, R.raw.impact_gem_light_3),
                UiSound.ImpactGemClear to loadUiSounds(R.raw.impact_gem_clear, R.raw.impact_gem_clear_2, R.raw.impact_gem_clear_3),
                UiSound.ImpactGemCombo to loadUiSounds(R.raw.impact_gem_combo, R.raw.impact_gem_combo_2, R.raw.impact_gem_combo_3),
                UiSound.ImpactMining to loadUiSounds(R.raw.impact_mining, R.raw.impact_mining_2, R.raw.impact_mining_3),
                UiSound.ImpactSwapValid to loadUiSounds(R.raw.impact_swap_valid, R.raw.impact_swap_valid_2),
                UiSound.ImpactSwapInvalid to loadUiSounds(R.raw.impact_swap_invalid, R.raw.impact_swap_invalid_2, R.raw.impact_swap_invalid_3),
                UiSound.ImpactLevelComplete to loadUiSounds(R.raw.impact_level_complete, R.raw.impact_level_complete_2),
                UiSound.ImpactLevelFailed to loadUiSounds(R.raw.impact_level_failed, R.raw.impact_level_failed_2),
                UiSound.ImpactShuffle to loadUiSounds(R.raw.impact_shuffle, R.raw.impact_shuffle_2),
                UiSound.Scan to loadUiSounds(R.raw.ui_scan, R.raw.ui_scan_2),
                UiSound.Warning to loadUiSounds(R.raw.ui_warning, R.raw.impact_level_failed)
            )
        )
    }

    /**
     * load returns an id at once while decoding continues in the background; the ids are kept in
     * argument order.
     */
    private fun loadUiSounds(vararg resources: Int): List<Int> {
        return resources.map { resource ->
            uiSoundPool.load(this, resource, 1)
        }
    }

    private fun playUiSound(sound: UiSound) {
        if (!sfxEnabled) return
        // A sound with no entry or an empty list returns silently instead of throwing on random().
        val soundId = uiSoundIds[sound].orEmpty().takeIf { it.isNotEmpty() }?.random() ?: return
        // Plays at 0.75 on both channels, priority 1, no loop and normal rate.
        uiSoundPool.play(soundId, 0.75f, 0.75f, 1, 0, 1f)
    }

    private fun loadThemeMusicState() {
        val prefs = getSharedPreferences(ThemeMusicPrefsName, MODE_PRIVATE)
        // A saved index outside the current list is clamped into range; with nothing saved the
        // first track is used.
        currentThemeTrackIndex = prefs.getInt(KeyThemeTrackIndex, 0).coerceIn(themeTracks.indices)
        themeShuffleEnabled = prefs.getBoolean(KeyThemeShuffleEnabled, true)
        // Checks the key's presence, not its value, so a saved index of 0 still counts as a chosen
        // track.
        hasSelectedInitialThemeTrack = prefs.contains(KeyThemeTrackIndex)
    }

    private fun saveThemeMusicState() {
        // apply writes the preferences asynchronously; index and shuffle flag are always saved
        // together.
        getSharedPreferences(ThemeMusicPrefsName, MODE_PRIVATE).edit()
            .putInt(KeyThemeTrackIndex, currentThemeTrackIndex)
            .putBoolean(KeyThemeShuffleEnabled, themeShuffleEnabled)
            .apply()
    }

    private fun toggleThemeShuffle() {
        // Only flips the mode for later track changes; the current track keeps playing.
        themeShuffleEnabled = !themeShuffleEnabled
        saveThemeMusicState()
    }

    // Picks a random track index other than the current one, when more than one track exists.
    private fun randomDifferentTrackIndex(): Int {
        // With one track there is no different index to pick, so index 0 is returned.
        if (themeTracks.size <= 1) return 0
        var next = currentThemeTrackIndex
        // Draws until the index differs from the current one; with two or more tracks each draw
        // succeeds with probability at least one half.
        while (next == currentThemeTrackIndex) {
            next = Random.nextInt(themeTracks.size)
        }
        return next
    }

    /**
     * Keys and file name shared by loadThemeMusicState and saveThemeMusicState, which must agree
     * for a saved track to be found.
     */
    companion object {
        private const val KeyThemeShuffleEnabled = "theme_shuffle_enabled"
        private const val KeyThemeTrackIndex = "theme_track_index"
        private const val ThemeMusicPrefsName = "gemcrusher_music"
    }
}

/**
 * One playable theme: a display title, the collection name shown under it, and the raw resource
 * MediaPlayer.create opens.
 */
private data class ThemeTrack(
    val title: String,
    val collection: String,
    val resourceId: Int,
)

/**
 * Every named sound a screen can request; each constant maps to one or more variant resources in
 * createUiSoundPool.
 */
private enum class UiSound {
    Click,
    Confirm,
    Cancel,
    GemTap,
    Release,
    Switch,
    Pause,
    Success,
    ImpactGemLight,
    ImpactGemClear,
    ImpactGemCombo,
    ImpactMining,
    ImpactSwapValid,
    ImpactSwapInvalid,
    ImpactLevelComplete,
    ImpactLevelFailed,
    ImpactShuffle,
    Scan,
    Warning,
}

/**
 * A read-only snapshot of the music state plus callbacks into MainActivity, rebuilt on each
 * recomposition so the Settings screen never holds a stale title.
 */
private data class ThemeMusicControls(
    val trackTitle: String,
    val collectionName: String,
    val shuffleEnabled: Boolean,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onToggleShuffle: () -> Unit,
)

/**
 * One result badge on the level-complete modal: a drawable id, the value text in bold, and its
 * label.
 */
private data class ResultBadgeData(
    val icon: Int,
    val value: String,
    val label: String
)

/**
 * Plays one UI sound; MainActivity provides its SoundPool player, which stays silent while sound
 * effects are off.
 */
private val LocalUiSoundPlayer = staticCompositionLocalOf<(UiSound) -> Unit> { {} }

/**
 * Reading these controls outside MainActivity's provider throws; compositionLocalOf is used
 * because the value changes with every track change.
 */
private val LocalThemeMusicControls = compositionLocalOf<ThemeMusicControls> {
    error("MainActivity provides the theme music controls")
}

/**
 * The regular dark palette, used whenever high contrast is off.
 */
private val StandardColors = darkColorScheme(
    primary = Color(0xFFFFB300),
    onPrimary = Color(0xFF2A1800),
    secondary = Color(0xFF7E57C2),
    background = Color(0xFF1B1033),
    onBackground = Color(0xFFD9D0EA),
    surface = Color(0xFF2B1B4D),
    onSurface = Color(0xFFD9D0EA),
)

/**
 * Pure black and white with a yellow accent, for every screen while high contrast is on.
 */
private val HighContrastColors = darkColorScheme(
    primary = Color(0xFFFFEB3B),
    onPrimary = Color.Black,
    secondary = Color.White,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White,
)

/**
 * Multiplies the system font scale; a system scale of 1.15 with large text on gives about 1.5.
 */
private const val LargeTextScale = 1.3f

@Composable
fun GemCrusherApp(
    uiState: GameUiState,
    viewModel: GameViewModel,
) {
    val settings = uiState.settingsState
    val density = LocalDensity.current
    // Only the font scale changes; sp text grows while dp sizes such as cells and padding stay
    // put.
    val fontScale = density.fontScale * if (settings.largeTextEnabled) LargeTextScale else 1f
    MaterialTheme(colorScheme = if (settings.highContrastModeEnabled) HighContrastColors else StandardColors) {
        // Replacing LocalDensity for the whole tree is what makes every Text on every screen
        // follow the large-text setting.
        CompositionLocalProvider(LocalDensity provides Density(density.density, fontScale)) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // Four play states share PlayScreen, which keeps the board visible under pause and
                // result modals instead of swapping screens.
                when (uiState.appState) {
                    AppState.Splash -> SplashScreen(viewModel)
                    AppState.MainMenu -> MainMenuScreen(viewModel)
                    AppState.Settings -> SettingsScreen(settings, viewModel)
                    AppState.LevelMap -> LevelMapScreen(uiState.progressState, viewModel)
                    AppState.LevelIntro -> LevelIntroScreen(uiState.levelId, viewModel)
                    AppState.Playing,
                    AppState.Paused,
                    AppState.LevelComplete,
                    AppState.LevelFailed -> PlayScreen(uiState, viewModel)
                }
            }
        }
    }
}

@Composable
private fun MenuColumn(content: @Composable ColumnScope.() -> Unit) {
    // Scrolls so long menus and large text never clip; spacedBy with CenterVertically centres the
    // items when they fit.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        content = content,
    )
}

@Composable
private fun ScreenTitle(text: String) {
    Text(text, style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun SoundButton(
    text: String,
    onClick: () -> Unit,
    sound: UiSound = UiSound.Click,
) {
    val playSound = LocalUiSoundPlayer.current
    // The sound plays before the action, so it is not lost if the action changes screen.
    Button(onClick = { playSound(sound); onClick() }) { Text(text) }
}

@Composable
private fun SplashScreen(viewModel: GameViewModel) {
    MenuColumn {
        Image(painterResource(R.drawable.logo_app_icon), contentDescription = "Icon", Modifier.size(96.dp))
        Image(painterResource(R.drawable.logo_wordmark), contentDescription = "Wordmark", Modifier.size(256.dp, 64.dp))
        ScreenTitle(stringResource(R.string.app_name))
        // Only the Continue button moves on; the splash has no timer.
        SoundButton("Continue", viewModel::continueFromSplash)
    }
}

@Composable
private fun MainMenuScreen(viewModel: GameViewModel) {
    MenuColumn {
        ScreenTitle(stringResource(R.string.app_name))
        SoundButton("Play", viewModel::openLevelMap)
        SoundButton("Settings", viewModel::openSettings)
    }
}

@Composable
private fun SettingsScreen(settings: SettingsState, viewModel: GameViewModel) {
    // Read through the composition local, so title and shuffle label update as soon as the
    // activity's state changes.
    val music = LocalThemeMusicControls.current
    MenuColumn {
        ScreenTitle("Settings")
        // Each switch hands toggleSetting a copy function that changes one field; the musicEnabled
        // and sfxEnabled changes reach MainActivity back through uiState and its effects.
        SettingSwitch("Music", settings.musicEnabled) { on -> viewModel.toggleSetting { it.copy(musicEnabled = on) } }
        SettingSwitch("Sound effects", settings.sfxEnabled) { on -> viewModel.toggleSetting { it.copy(sfxEnabled = on) } }
        SettingSwitch("Haptics", settings.hapticsEnabled) { on -> viewModel.toggleSetting { it.copy(hapticsEnabled = on) } }
        SettingSwitch("Reduced motion", settings.reducedMotionEnabled) { on ->
            viewModel.toggleSetting { it.copy(reducedMotionEnabled = on) }
        }
        SettingSwitch("Colour-blind mode", settings.colorBlindModeEnabled) { on ->
            viewModel.toggleSetting { it.copy(colorBlindModeEnabled = on) }
        }
        SettingSwitch("High contrast", settings.highContrastModeEnabled) { on ->
            viewModel.toggleSetting { it.copy(highContrastModeEnabled = on) }
        }
        SettingSwitch("Large text", settings.largeTextEnabled) { on -> viewModel.toggleSetting { it.copy(largeTextEnabled = on) } }
        // The test tag lets tests find the current track's title after Previous or Next.
        Text(music.trackTitle, Modifier.testTag("track_title"), style = MaterialTheme.typography.titleMedium)
        Text(music.collectionName)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both call straight into MainActivity, which changes the track even while music is
            // off.
            SoundButton("Previous", music.onPrevious)
            SoundButton("Next", music.onNext)
        }
        // The label shows the mode now in force, not the one a press switches to.
        SoundButton(if (music.shuffleEnabled) "Shuffle: on" else "Shuffle: off", music.onToggleShuffle)
        SoundButton("Back", viewModel::backToMenu, UiSound.Cancel)
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    val playSound = LocalUiSoundPlayer.current
    // The whole row is the toggle target, so tapping the label also flips the setting, and
    // accessibility services treat the row as one switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch) { playSound(UiSound.Switch); onChange(it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // A null onCheckedChange makes the Switch display only, so taps go to the row and the
        // Switch sound plays once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Expects 0 to 3 stars; 2 gives two filled stars then one empty.
 */
private fun starText(stars: Int): String = "★".repeat(stars) + "☆".repeat(3 - stars)

@Composable
private fun LevelMapScreen(progress: PlayerProgressState, viewModel: GameViewModel) {
    val playSound = LocalUiSoundPlayer.current
    MenuColumn {
        ScreenTitle("Level map")
        for (level in 1..MaxPlayableLevels) {
            // With unlockedLevel 3, levels 1 to 3 show best scores and 4 onward show Locked.
            val locked = level > progress.unlockedLevel
            // Every level goes to selectLevel, which ignores a locked one.
            OutlinedButton(
                onClick = { playSound(UiSound.Click); viewModel.selectLevel(level) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (locked) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary,
                ),
            ) {
                Text("Level $level", Modifier.weight(1f))
                if (locked) {
                    Text("Locked")
                } else {
                    // Two spaces separate the best score from its stars, for example "Best 1200
                    // ★★☆".
                    Text("Best ${progress.bestScoreFor(level)}  ${starText(progress.bestStarsFor(level))}")
                }
            }
        }
        SoundButton("Back", viewModel::backToMenu, UiSound.Cancel)
    }
}

@Composable
private fun LevelIntroScreen(levelId: Int, viewModel: GameViewModel) {
    // The whole intro comes from the level profile, so changing difficulty or targets there
    // changes this screen too.
    val profile = levelProfileForLevel(levelId)
    MenuColumn {
        ScreenTitle("Level ${profile.levelId}")
        Text("Difficulty: ${profile.difficulty}")
        Text("Target score: ${profile.targetScore}")
        // Integer division truncates, so a duration of 90500 ms shows as 90 s.
        Text("Round time: ${profile.roundDurationMs / 1000} s")
        SoundButton("Start", viewModel::startLevel, UiSound.Confirm)
        SoundButton("Back", viewModel::openLevelMap, UiSound.Cancel)
    }
}

/**
 * Whole seconds left, rounded up, so the clock shows 0 s only when the round is over.
 */
private fun secondsLeft(timeRemainingMs: Long): Long = (timeRemainingMs + 999) / 1000

@Composable
private fun PlayScreen(uiState: GameUiState, viewModel: GameViewModel) {
    val playSound = LocalUiSoundPlayer.current
    val haptics = LocalHapticFeedback.current
    // Reads the haptics setting at call time, so a change applies to the next pulse.
    val hapticPulse = {
        if (uiState.settingsState.hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // For example, 9001 ms left gives (9001 + 999) / 1000 = 10 s, and 1 ms left still shows 1 s.
    val secondsLeft = secondsLeft(uiState.timeRemainingMs)

    // Sounds and haptics follow the view model's own steps, each at the moment it shows.
    LaunchedEffect(uiState.animationState) {
        when (val animation = uiState.animationState) {
            is BoardAnimationState.SwapAnimation -> hapticPulse()
            is BoardAnimationState.InvalidSwapShake -> playSound(UiSound.ImpactSwapInvalid)
            is BoardAnimationState.ClearBurst -> {
                hapticPulse()
                // Picks the lighter sound when the gain matches a plain three; any other gain
                // counts as a bigger clear.
                playSound(if (isPlainThree(uiState)) UiSound.ImpactGemLight else UiSound.ImpactGemClear)
                // A cascade beyond the first clear adds the combo sound on top.
                if (uiState.cascadeCount > 1) playSound(UiSound.ImpactGemCombo)
                if (animation.effects.isNotEmpty()) playSound(UiSound.ImpactMining)
            }
            BoardAnimationState.ShuffleSpin -> playSound(UiSound.ImpactShuffle)
            BoardAnimationState.LevelCompleteGlow -> {
                playSound(UiSound.ImpactLevelComplete)
                // Both sounds play together when the complete glow starts.
                playSound(UiSound.Success)
            }
            BoardAnimationState.LevelFailedDim -> playSound(UiSound.ImpactLevelFailed)
            else -> Unit
        }
    }
    LaunchedEffect(uiState.gameplayPhase) {
        // Only an accepted swap reaches EvaluatingBoard; a rejected one shakes instead.
        if (uiState.gameplayPhase == GameplayPhase.EvaluatingBoard) playSound(UiSound.ImpactSwapValid)
    }
    LaunchedEffect(secondsLeft) {
        // Keyed on the shown second, so one warning plays as it changes from 10 down to 1; none
        // plays at 0 or while paused, because appState must be Playing.
        if (uiState.appState == AppState.Playing && secondsLeft in 1..10) playSound(UiSound.Warning)
    }

    Box(Modifier.fillMaxSize()) {
        PlayColumn(uiState, viewModel, secondsLeft)
        // Drawn after the play column in the same Box, so the modal sits above the board.
        if (uiState.modalState != ModalState.None) ModalLayer(uiState, viewModel)
    }
}

@Composable
private fun PlayColumn(uiState: GameUiState, viewModel: GameViewModel, secondsLeft: Long) {
    val playSound = LocalUiSoundPlayer.current
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header uses the shown seconds from PlayScreen, so the clock and the warning effect
        // agree.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Level ${uiState.levelId}")
            Text("Score: ${uiState.score}")
            Text("Target: ${uiState.targetScore}")
            Text("Time: $secondsLeft s")
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the gain of the latest scoring step; the same number decides the plain-three
            // sound.
            Text("+${uiState.lastScoreGain}")
            Text("Combo x${uiState.cascadeCount}", Modifier.weight(1f))
            SoundButton("Hint", viewModel::showHint, UiSound.Scan)
            SoundButton("Pause", viewModel::pause, UiSound.Pause)
        }
        // Tap sounds come from comparing the view model's selection read directly before and after
        // onCellTapped: a newly selected cell plays GemTap, the selected cell becoming unselected
        // plays Release, and a tap that starts a swap plays neither, leaving swap sounds to the
        // effects.
        BoardView(
            uiState = uiState,
            onTap = { coordinate ->
                val selectedBefore = viewModel.uiState.value.selectedGem
                viewModel.onCellTapped(coordinate)
                val selectedAfter = viewModel.uiState.value.selectedGem
                if (selectedAfter == coordinate && selectedBefore != coordinate) playSound(UiSound.GemTap)
                if (selectedBefore == coordinate && selectedAfter == null) playSound(UiSound.Release)
            },
            onSwipe = viewModel::onCellSwiped,
            modifier = Modifier.weight(1f),
        )
        // The TutorialTip modal shows the message itself.
        uiState.tutorialMessage?.takeIf { uiState.modalState != ModalState.TutorialTip }?.let { message ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(message, Modifier.weight(1f))
                TextButton(onClick = { playSound(UiSound.Click); viewModel.dismissTutorial() }) { Text("Got it") }
            }
        }
    }
}

/**
 * The open modal, drawn over the board.
 */
@Composable
private fun ModalLayer(uiState: GameUiState, viewModel: GameViewModel) {
    // A 60 percent black scrim dims the board behind the centred card.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .padding(24.dp)
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Read once for the branches below, which check its subtype before using it.
            val outcome = uiState.levelOutcomeState
            when (uiState.modalState) {
                ModalState.None -> Unit
                ModalState.PauseMenu -> {
                    ScreenTitle("Paused")
                    SoundButton("Resume", viewModel::resume, UiSound.Pause)
                    // Restart and Quit only open a confirmation; the level changes after that
                    // second choice.
                    SoundButton("Restart", viewModel::requestRestart)
                    SoundButton("Quit", viewModel::requestQuit)
                }
                ModalState.RestartConfirmation -> {
                    ScreenTitle("Restart this level?")
                    Text("Score and time start again.")
                    SoundButton("Restart level", viewModel::startLevel, UiSound.Confirm)
                    // Both confirmations cancel through pause, the same call the Pause button
                    // makes.
                    SoundButton("Cancel", viewModel::pause, UiSound.Cancel)
                }
                ModalState.QuitConfirmation -> {
                    ScreenTitle("Quit this level?")
                    Text("This round's score is lost.")
                    SoundButton("Quit level", viewModel::openLevelMap, UiSound.Confirm)
                    SoundButton("Cancel", viewModel::pause, UiSound.Cancel)
                }
                // If the outcome is not Completed, this branch draws nothing and the card stays
                // empty.
                ModalState.LevelComplete -> if (outcome is LevelOutcomeState.Completed) {
                    ScreenTitle("Level complete")
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        listOf(
                            ResultBadgeData(R.drawable.special_star, starText(outcome.stars), "Stars"),
                            ResultBadgeData(R.drawable.gem_diamond, "${outcome.score}", "Score"),
                            ResultBadgeData(R.drawable.gem_gold_nugget, "${outcome.coinsEarned}", "Coins"),
                        ).forEach { ResultBadge(it) }
                    }
                    // The unlock line appears only when this result opened a level.
                    outcome.unlockedLevel?.let { Text("Level $it unlocked") }
                    SoundButton("Next", viewModel::openLevelMap)
                    SoundButton("Replay", viewModel::startLevel, UiSound.Confirm)
                }
                ModalState.TimeUp, ModalState.LevelFailed -> {
                    ScreenTitle(if (uiState.modalState == ModalState.TimeUp) "Time up" else "Level failed")
                    // Falls back to the live score when the outcome is not Failed, so the time-up
                    // card still has a number.
                    Text("Score ${(outcome as? LevelOutcomeState.Failed)?.score ?: uiState.score} of ${uiState.targetScore}")
                    SoundButton("Retry", viewModel::startLevel, UiSound.Confirm)
                    SoundButton("Level map", viewModel::openLevelMap)
                }
                ModalState.NoValidMoves -> {
                    ScreenTitle("No valid moves")
                    Text("The board was reshuffled.")
                    // The reshuffle has already happened; OK only closes the modal.
                    SoundButton("OK", viewModel::dismissModal)
                }
                ModalState.TutorialTip -> {
                    Text(uiState.tutorialMessage.orEmpty())
                    SoundButton("OK", viewModel::dismissTutorial)
                }
            }
        }
    }
}

@Composable
private fun ResultBadge(badge: ResultBadgeData) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The image has no content description because the value and label texts below carry the
        // meaning.
        Image(painterResource(badge.icon), null, Modifier.size(32.dp))
        Text(badge.value, fontWeight = FontWeight.Bold)
        Text(badge.label)
    }
}

/**
 * A plain three scores its three cells and nothing more: no special made and none fired.
 */
private fun isPlainThree(uiState: GameUiState): Boolean =
    uiState.lastScoreGain == 3 * levelProfileForLevel(uiState.levelId).baseCellPoints * uiState.cascadeCount

/**
 * Lengths in milliseconds for the progress tween; anything not listed, such as the shuffle spin,
 * complete glow and failed dim, takes 400 ms.
 */
private fun animationDurationMs(animation: BoardAnimationState): Int = when (animation) {
    is BoardAnimationState.SwapAnimation -> 130
    is BoardAnimationState.InvalidSwapShake -> 190
    is BoardAnimationState.ClearBurst -> 160
    is BoardAnimationState.GravityFall, is BoardAnimationState.SpawnDrop -> 190
    else -> 400
}

@Composable
private fun BoardView(
    uiState: GameUiState,
    onTap: (Coordinate) -> Unit,
    onSwipe: (Coordinate, SwipeDirection) -> Unit,
    modifier: Modifier,
) {
    val animation = uiState.animationState
    // Runs from 0 to 1 over each animation; with reduced motion it starts at 1, the end state.
    val progress = remember(animation) { Animatable(if (uiState.settingsState.reducedMotionEnabled) 1f else 0f) }
    // Restarts per animation, cancelling an unfinished tween when the next step arrives; under
    // reduced motion the value is already 1, so it ends at once and every gem sits at rest.
    LaunchedEffect(animation) { progress.animateTo(1f, tween(animationDurationMs(animation))) }
    val hint = uiState.hintCoordinates
    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The cell is the largest square that fits both dimensions, capped at 64 dp; a 360 dp wide
        // box over 8 columns gives 45 dp unless the height or the cap is smaller.
        val cellSize = minOf(maxWidth / BoardColumns, maxHeight / BoardRows, 64.dp)
        // Motion and effects work in pixels, so the cell size is converted once here for both.
        val cellPx = with(LocalDensity.current) { cellSize.toPx() }
        // Clipping keeps translated gems and beams inside the board; the dim and the gold border
        // mark failed and completed levels for as long as those animations are current.
        Column(
            Modifier
                .clipToBounds()
                .alpha(if (animation == BoardAnimationState.LevelFailedDim) 0.4f else 1f)
                .border(3.dp, if (animation == BoardAnimationState.LevelCompleteGlow) Color(0xFFFFD54F) else Color.Transparent)
                .drawWithContent {
                    drawContent()
                    // Effects draw after the gems so beams and pulses sit on top, and progress is
                    // read during drawing, so each frame redraws without recomposing.
                    drawClearEffects(animation, progress.value, cellPx)
                },
        ) {
            // Rows come first, so Coordinate(row, col) matches the board's row-major cells; null
            // gems still take a cell's space.
            uiState.board.cells.forEachIndexed { row, gems ->
                Row {
                    gems.forEachIndexed { col, gem ->
                        val coordinate = Coordinate(row, col)
                        // Both ends of a hint get the white border; the progress lambda lets each
                        // gem read the value in its layer rather than during composition.
                        GemCell(
                            gem = gem,
                            coordinate = coordinate,
                            size = cellSize,
                            selected = uiState.selectedGem == coordinate,
                            hinted = hint != null && (hint.from == coordinate || hint.to == coordinate),
                            colorBlind = uiState.settingsState.colorBlindModeEnabled,
                            motion = Modifier.gemMotion(animation, coordinate, { progress.value }, cellPx),
                            onTap = onTap,
                            onSwipe = onSwipe,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Moves, scales or fades one gem for the running board animation. The board already holds each
 * step's end state, so every motion runs back to rest as progress reaches 1. Progress is read in
 * the layer, so each animation frame redraws the gems without composing the board again.
 */
private fun Modifier.gemMotion(animation: BoardAnimationState, at: Coordinate, progressNow: () -> Float, cellPx: Float): Modifier =
    graphicsLayer {
        // Read inside the layer block, so only the layer redraws on each animation frame.
        val progress = progressNow()
        // rest falls from 1 to 0, so every offset below starts at full size and ends at zero.
        val rest = 1f - progress
        when (animation) {
            is BoardAnimationState.SwapAnimation -> {
                // Each of the two swapped gems starts at the other's cell, since the board already
                // holds the swapped result; other cells stay still.
                val from = when (at) {
                    animation.from -> animation.to
                    animation.to -> animation.from
                    else -> at
                }
                // For a swap from (2,3) to (2,4), the gem now at (2,3) starts one cell to the
                // right and slides left to rest.
                translationX = (from.col - at.col) * cellPx * rest
                translationY = (from.row - at.row) * cellPx * rest
            }
            is BoardAnimationState.InvalidSwapShake -> if (at == animation.from || at == animation.to) {
                // sin over 6π makes three full shakes of 0.15 of a cell each way, ending at zero
                // offset.
                translationX = sin(progress * 6 * PI).toFloat() * cellPx * 0.15f
            }
            is BoardAnimationState.ClearBurst -> if (at in animation.cells) {
                // Cleared gems grow from 1 to 1.6 times their size while fading from opaque to
                // invisible.
                scaleX = 1f + progress * 0.6f
                scaleY = scaleX
                // The board already holds the end state, so this fade shows whatever the step left
                // in the cell.
                alpha = rest
            }
            is BoardAnimationState.GravityFall -> animation.movements.firstOrNull { it.to == at }?.let {
                // A gem that fell from row 1 to row 4 starts three cells up and drops to rest.
                translationY = (it.from.row - at.row) * cellPx * rest
            }
            is BoardAnimationState.SpawnDrop -> animation.spawns.firstOrNull { it.to == at }?.let {
                // A spawned gem starts at its virtual row, so a fromVirtualY of -1 over row 0
                // begins one cell above the board and is clipped until it enters.
                translationY = (it.fromVirtualY - at.row) * cellPx * rest
            }
            // One full turn from 0 to 360 degrees, ending upright so the new layout rests
            // unrotated.
            BoardAnimationState.ShuffleSpin -> rotationZ = 360f * progress
            else -> Unit
        }
    }

/**
 * The beams and pulses of the specials that a clear fires, fading as the burst runs.
 */
private fun DrawScope.drawClearEffects(animation: BoardAnimationState, progress: Float, cellPx: Float) {
    // Only clear bursts draw effects; every other state returns before drawing.
    val burst = animation as? BoardAnimationState.ClearBurst ?: return
    // Beams go from opaque to invisible, while pulses top out at 70 percent opacity.
    val fade = 1f - progress
    // Each pulse is centred on its cell and its radius grows from 0.3 to 0.6 of a cell.
    fun pulse(cells: Set<Coordinate>, color: Color) = cells.forEach {
        drawCircle(color.copy(alpha = fade * 0.7f), cellPx * (0.3f + 0.3f * progress), Offset((it.col + 0.5f) * cellPx, (it.row + 0.5f) * cellPx))
    }
    // A clear may fire several specials at once; each effect is drawn in list order, so later ones
    // sit on top.
    burst.effects.forEach { effect ->
        when (effect) {
            is SpecialClearEffect.RowBeam ->
                drawRect(Color.White.copy(alpha = fade), Offset(0f, (effect.row + 0.35f) * cellPx), Size(size.width, cellPx * 0.3f))
            is SpecialClearEffect.ColumnBeam ->
                drawRect(Color.White.copy(alpha = fade), Offset((effect.col + 0.35f) * cellPx, 0f), Size(cellPx * 0.3f, size.height))
            is SpecialClearEffect.BombPulse -> pulse(effect.cells, Color(0xFFFF7043))
            is SpecialClearEffect.ColorPulse -> pulse(effect.cells, Color(0xFFE040FB))
        }
    }
}

@Composable
private fun GemCell(
    gem: Gem?,
    coordinate: Coordinate,
    size: Dp,
    selected: Boolean,
    hinted: Boolean,
    colorBlind: Boolean,
    motion: Modifier,
    onTap: (Coordinate) -> Unit,
    onSwipe: (Coordinate, SwipeDirection) -> Unit,
) {
    // Selection wins over hint, so a selected hinted cell shows the primary colour.
    val highlight = when {
        selected -> MaterialTheme.colorScheme.primary
        hinted -> Color.White
        else -> Color.Transparent
    }
    // Border, gestures and semantics sit on the fixed outer box, so taps and swipes hit the cell's
    // place while the gem image moves.
    Box(
        modifier = Modifier
            .size(size)
            .testTag("cell_${coordinate.row}_${coordinate.col}")
            .border(3.dp, highlight, RoundedCornerShape(8.dp))
            .semantics {
                this.selected = selected
                if (hinted) stateDescription = "Hint"
                // Reads, for example, "Diamond Bomb" for a diamond carrying a bomb, or just the
                // kind name without a special.
                if (gem != null) contentDescription = listOfNotNull(gem.kind.name, gem.special?.name).joinToString(" ")
            }
            .pointerInput(coordinate) {
                // The total drag is kept across the gesture and reset at each start, so direction
                // comes from the whole swipe, not its last step.
                var drag = Offset.Zero
                detectDragGestures(
                    onDragStart = { drag = Offset.Zero },
                    onDragEnd = {
                        // Rows grow downward, so a drag with negative y is Up.
                        val direction = if (abs(drag.x) > abs(drag.y)) {
                            // The larger axis wins; equal components count as vertical, so a drag
                            // of (10, -10) is Up and a zero drag also ends as Up.
                            if (drag.x > 0) SwipeDirection.Right else SwipeDirection.Left
                        } else {
                            // A swipe always reports one of four directions; onSwipe decides
                            // whether the neighbour exists.
                            if (drag.y > 0) SwipeDirection.Down else SwipeDirection.Up
                        }
                        onSwipe(coordinate, direction)
                    },
                ) { change, amount ->
                    change.consume()
                    // Consuming each change keeps other pointer handlers from acting on the same
                    // drag; movements below touch slop never start a drag, so plain taps reach
                    // clickable.
                    drag += amount
                }
            }
            .clickable { onTap(coordinate) },
        contentAlignment = Alignment.Center,
    ) {
        if (gem != null) {
            // Only the inner box carries the motion modifier, so the animations move and scale the
            // gem without moving its border or touch area.
            Box(motion.fillMaxSize().padding(4.dp)) {
                Image(painterResource(drawableFor(gem.kind)), null, Modifier.fillMaxSize())
                // A special adds its mark at the top-right corner at 45 percent of the cell.
                gem.special?.let { special ->
                    Image(painterResource(specialMarkFor(special)), null, Modifier.fillMaxSize(0.45f).align(Alignment.TopEnd))
                    // Only the line clearers get an arrow, showing which way they clear; bombs and
                    // colour clearers show their mark alone.
                    val arrow = when (special) {
                        GemSpecial.RowClear -> "↔"
                        GemSpecial.ColumnClear -> "↕"
                        else -> null
                    }
                    arrow?.let { Text(it, Modifier.align(Alignment.BottomCenter), color = Color.White, fontWeight = FontWeight.Bold) }
                }
                // The symbol sits on a dark circle so white text reads against any gem image.
                if (colorBlind) {
                    Text(
                        text = symbolFor(gem.kind),
                        modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), CircleShape).padding(horizontal = 5.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * The line clearers carry the bolt and the colour clearer the orb, as the engine's messages name
 * them.
 */
private fun specialMarkFor(special: GemSpecial): Int = when (special) {
    GemSpecial.RowClear, GemSpecial.ColumnClear -> R.drawable.special_bolt
    GemSpecial.Bomb -> R.drawable.special_star
    GemSpecial.ColorClear -> R.drawable.special_orb
}

/**
 * Colour-blind mode marks each kind with its own symbol, so kinds differ without colour.
 */
private fun symbolFor(kind: GemKind): String = when (kind) {
    GemKind.Diamond -> "D"
    GemKind.Emerald -> "E"
    GemKind.GoldNugget -> "G"
    GemKind.Heart -> "H"
    GemKind.TearDrop -> "T"
    GemKind.Tri -> "▲"
    GemKind.Bolt -> "B"
    GemKind.Orb -> "O"
    GemKind.Star -> "S"
    GemKind.Rune -> "R"
}

/**
 * The Bolt, Orb and Star kinds reuse the images drawn as special marks by specialMarkFor, which
 * puts the mark smaller in the corner and over a separate gem image.
 */
private fun drawableFor(kind: GemKind): Int = when (kind) {
    GemKind.Diamond -> R.drawable.gem_diamond
    GemKind.Emerald -> R.drawable.gem_emerald
    GemKind.GoldNugget -> R.drawable.gem_gold_nugget
    GemKind.Heart -> R.drawable.gem_heart
    GemKind.TearDrop -> R.drawable.gem_tear_drop
    GemKind.Tri -> R.drawable.gem_tri
    GemKind.Bolt -> R.drawable.special_bolt
    GemKind.Orb -> R.drawable.special_orb
    GemKind.Star -> R.drawable.special_star
    GemKind.Rune -> R.drawable.special_rune
}
