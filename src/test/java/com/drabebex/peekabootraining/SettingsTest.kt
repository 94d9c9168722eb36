/*
 * Robolectric checks of the training screen (the settings activity and its SettingsFragment),
 * opened as the app does: launch the main screen, click a level button, then build the activity
 * from the intent that click started. The @Before hook gives every shadow media player a 500 ms
 * clip, records each player created and removes frame delay. Tests then move the main looper's
 * fake clock with idle and read views, the countdown's background colour and which players are
 * STARTED, named by their raw resource entry. By default the first combo is called at 12000 ms,
 * with digits 600 ms apart.
 */
package com.drabebex.peekabootraining

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Every player the shadow creates, in creation order, so a test can map them back to clips.
     */
    private val players = mutableListOf<MediaPlayer>()
    private lateinit var screen: settings
    /**
     * Countdown background during a round; red marks the break.
     */
    private val green = Color.parseColor("#65f442")
    private val red = Color.parseColor("#FF0000")
    /**
     * Shape of a gold-level combo: three digits from 1 to 8 joined by dashes.
     */
    private val combo3 = Regex("[1-8]-[1-8]-[1-8]")

    @Before
    fun host() {
        // The host's part: the shadow media player knows every clip as half a second long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Frames then run without moving the clock, so the timers keep exact times.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
    }

    /** Picks the level on the launched main screen and opens the training screen it asks for. */
    private fun openTraining(level: Int): ActivityController<settings> {
        val main = launchApp().get()
        main.findViewById<View>(level).performClick()
        // Reusing the started intent, after the click has also set Global.punchNumber, gives the
        // screen the same input as in the app.
        val controller = Robolectric.buildActivity(settings::class.java, shadowOf(main).nextStartedActivity).setup()
        screen = controller.get()
        return controller
    }

    private fun view(id: Int) = screen.findViewById<View>(id)
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    /**
     * Idling after the click runs posted work without moving the clock, so the following assertion
     * sees its effect.
     */
    private fun click(id: Int) = view(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Advances the fake clock and runs every task due by then; times add up across calls within a
     * test.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun countdownColor() = (view(R.id.countdownText).background as ColorDrawable).color
    private fun clip(player: MediaPlayer) = screen.resources.getResourceEntryName(shadowOf(player).sourceResId)
    /**
     * Only STARTED players count, so a clip that has finished its 500 ms or has been released
     * drops out.
     */
    private fun playing() = players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }.map(::clip)
    private fun fragment() = screen.supportFragmentManager.findFragmentById(R.id.settings_fragment) as SettingsFragment
    /**
     * These two sets swap visibility: settings shown before start and after back, training views
     * shown while a round or break runs.
     */
    private val settingsViews = listOf(R.id.btn_start, R.id.divider5, R.id.radiogroup, R.id.textView_time, R.id.divider4, R.id.seekBar, R.id.textView_speed, R.id.SoundCheckBox)
    private val trainingViews = listOf(R.id.countdownText, R.id.punch_1, R.id.btn_settings_back)
    private fun assertShown(shown: List<Int>, hidden: List<Int>) {
        shown.forEach { assertEquals(View.VISIBLE, view(it).visibility) }
        hidden.forEach { assertEquals(View.GONE, view(it).visibility) }
    }

    @Test
    fun screenOpensWithTheLevelsLabelAndSampleComboKeepsTheScreenOnAndAsksForABanner() {
        // Each level shows its label and a sample combo with as many digits as punches, e.g. gold
        // gives "1-2-3".
        for ((level, label, combo) in listOf(
            Triple(R.id.btn_beginners, R.string.mode_one_punch, "1"),
            Triple(R.id.btn_silver, R.string.mode_two_punch, "1-2"),
            Triple(R.id.btn_gold, R.string.mode_three_punch, "1-2-3"))) {
            openTraining(level)
            assertEquals(screen.getString(label), text(R.id.txt_punch_no))
            assertEquals(combo, text(R.id.punch_1))
            assertShown(settingsViews, trainingViews)
            assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            // A non-null request shows loadAd was called on the banner.
            assertNotNull(screen.findViewById<AdView>(R.id.adView2).loadedRequest)
        }
    }

    @Test
    fun thePhonesLanguagePicksTheClips() {
        // Pairs a phone language with the clip prefix expected; German has no set of its own in
        // this table and gets the en clips.
        for ((language, clips) in listOf("tr" to "tr", "ar" to "ar", "de" to "en")) {
            // The clips are chosen when the screen is created, so the locale is set before
            // opening; each open creates exactly eight players, prefix_1 to prefix_8, and no beep.
            Locale.setDefault(Locale(language))
            players.clear()
            openTraining(R.id.btn_beginners)
            assertEquals((1..8).map { "${clips}_$it" }, players.map(::clip))
        }
    }

    @Test
    fun radioButtonsSetTheRoundLengthThreeMinutesUntilOneIsPicked() {
        openTraining(R.id.btn_beginners)
        // The null pass checks the default of 03:00; each later pass picks a radio, starts, reads
        // the countdown and goes back so the next start is fresh.
        for ((radio, shown) in listOf(null to "03:00", R.id.radio_one to "01:00", R.id.radio_two to "02:00", R.id.radio_three to "03:00")) {
            radio?.let { click(it) }
            click(R.id.btn_start)
            assertEquals(shown, text(R.id.countdownText))
            click(R.id.btn_settings_back)
        }
    }

    @Test
    fun seekBarStepSetsTheCallIntervalAndTheSoundBoxTurnsTheCallsOffAndOn() {
        openTraining(R.id.btn_gold)
        screen.findViewById<SeekBar>(R.id.seekBar).progress = 7
        click(R.id.SoundCheckBox)
        click(R.id.btn_start)
        // Step 7: the first combo at 1500 ms, its digits due at 1500, 2100 and 2700 ms.
        idle(1499)
        // At 1499 ms the sample combo is still shown.
        assertEquals("1-2-3", text(R.id.punch_1))
        // This reaches 2700 ms, when all three digits of a new combo are shown.
        idle(1 + 1200)
        assertTrue(text(R.id.punch_1).matches(combo3))
        // With the sound box clicked off, only beeps play and every clip player stays PREPARED.
        assertTrue(players.all { clip(it) == "beep" || shadowOf(it).state == ShadowMediaPlayer.State.PREPARED })

        click(R.id.SoundCheckBox)
        // At step 7 combos come 1500 ms apart, so the next one falls at 3000 ms and its first
        // digit's clip is the only one playing.
        idle(300) // the next combo, at 3000 ms
        assertEquals(listOf("en_${text(R.id.punch_1)[0]}"), playing())
    }

    @Test
    fun startShowsTheCountdownBeepsAndCallsARandomComboDigitByDigit() {
        openTraining(R.id.btn_gold)
        click(R.id.btn_start)
        assertShown(trainingViews, settingsViews)
        assertEquals("03:00", text(R.id.countdownText))
        assertEquals(green, countdownColor())
        // Starting plays one beep and calls no digit yet.
        assertEquals(listOf("beep"), playing())

        idle(12000)
        val combo = text(R.id.punch_1)
        assertTrue(combo.matches(combo3))
        val clips = combo.split("-").map { "en_$it" }
        // Each clip lasts 500 ms and the next digit comes 600 ms later, so exactly one clip plays
        // at every check.
        assertEquals(listOf(clips[0]), playing())
        idle(600)
        assertEquals(listOf(clips[1]), playing())
        idle(600)
        assertEquals(listOf(clips[2]), playing())
    }

    @Test
    fun aRoundEndsInAOneMinuteBreakWithoutCallsThenANewRoundStarts() {
        openTraining(R.id.btn_gold)
        click(R.id.radio_one)
        click(R.id.btn_start)
        // With radio_one the round lasts 60000 ms; at that moment the break starts in red with no
        // combo and one beep.
        idle(60000)
        assertEquals(red, countdownColor())
        assertEquals("01:00", text(R.id.countdownText))
        assertEquals(" -- ", text(R.id.punch_1))
        assertEquals(listOf("beep"), playing())

        // At 119000 ms one second of break is left and still no combo is shown.
        idle(59000)
        assertEquals("00:01", text(R.id.countdownText))
        assertEquals(" -- ", text(R.id.punch_1))
        // At 120000 ms a new one-minute round starts green with a beep, and its first combo
        // follows 12000 ms later.
        idle(1000)
        assertEquals(green, countdownColor())
        assertEquals("01:00", text(R.id.countdownText))
        assertEquals(listOf("beep"), playing())
        idle(12000)
        assertTrue(text(R.id.punch_1).matches(combo3))
        // Each beep's player is released once it has played.
        assertTrue(players.filter { clip(it) == "beep" }.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun backStopsTheRoundOrTheBreakAndShowsTheSettingsAgain() {
        openTraining(R.id.btn_gold)
        click(R.id.btn_settings_back)
        assertShown(settingsViews, trainingViews)

        click(R.id.radio_one)
        // With one-minute rounds, 5000 ms stops a round and 60000 ms stops a break.
        for (running in listOf(5000L, 60000L)) {
            click(R.id.btn_start)
            idle(running)
            click(R.id.btn_settings_back)
            assertShown(settingsViews, trainingViews)
            // If nothing shown changes over the next 180000 ms, no timer kept running after back.
            val shown = listOf(text(R.id.countdownText), text(R.id.punch_1), countdownColor())
            idle(180000)
            assertEquals(shown, listOf(text(R.id.countdownText), text(R.id.punch_1), countdownColor()))
        }
    }

    @Test
    fun leavingTheScreenLeavesNoTimerRunningAndReleasesThePlayers() {
        val controller = openTraining(R.id.btn_gold)
        // As on a phone, starting a released clip player throws.
        players.forEach { shadowOf(it).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        click(R.id.btn_start)
        idle(12000) // left while the combo's last two digits are still due
        controller.pause().stop().destroy()
        idle(180000)
        // A zero next task time means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        assertTrue(players.all { shadowOf(it).state == ShadowMediaPlayer.State.END })
    }

    @Test
    fun cancelTimerStopsTheTimersAtTheirNextTickKeepingTheTimeShown() {
        openTraining(R.id.btn_gold)
        click(R.id.btn_start)
        idle(5500)
        fragment().cancelTimer()
        idle(180000)
        // The last tick before the cancel at 5500 ms was at 5000 ms, leaving 175000 ms, shown as
        // 02:55; the first combo, due at 12000 ms, never comes.
        assertEquals("02:55", text(R.id.countdownText))
        assertEquals("1-2-3", text(R.id.punch_1))
        assertEquals(green, countdownColor())
    }
}
