/*
 * Runs a timed punch-calling drill: the user picks a round length and a call speed, and a start
 * tap sets off a round countdown, a 60-second break countdown and a repeating call timer that
 * shows a random punch combo and speaks its digits using clips chosen by the device language.
 * Control moves in a cycle: the round timer's finish starts the break and stops the calls, and the
 * break's finish starts a new round and restarts the calls. The three running flags must match
 * which timers are live, since the back button and onDetach cancel only flagged timers. The clip
 * players must be created in onActivityCreated before speakNumber or onDetach uses them.
 */
package com.drabebex.peekabootraining

import android.app.AlertDialog
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_settings.*
import java.util.Locale
import java.util.concurrent.TimeUnit

class SettingsFragment : Fragment() {

    /**
     * Counts down one work round; it is null until the first start and is replaced by a new timer
     * each time a break ends.
     */
    var m_Timer: CountDownTimer? = null
    var pause_Timer: CountDownTimer? = null
    var speech_timer: CountDownTimer? = null
    /**
     * When true, each timer cancels itself on its next tick; only cancelTimer sets it, and a start
     * tap clears it.
     */
    internal var isCancelled = false
    var timer_running = false
    var pause_timer_running = false
    var speechTimerRunning = false
    var alertDialog1: AlertDialog? = null
    var playComboSound = true
    var values = arrayOf<CharSequence>(" 1 min + 1 min Break ", " 2 min + 1 min Break  ", " 3 min + 1 min Break  ")
    /**
     * Reused for every beep: each beep creates a new player that releases itself on completion,
     * while mp1 to mp8 hold the spoken digits 1 to 8 for speakNumber.
     */
    private lateinit var mp: MediaPlayer
    private lateinit var mp1: MediaPlayer
    private lateinit var mp2: MediaPlayer
    private lateinit var mp3: MediaPlayer
    private lateinit var mp4: MediaPlayer
    private lateinit var mp5: MediaPlayer
    private lateinit var mp6: MediaPlayer
    private lateinit var mp7: MediaPlayer
    private lateinit var mp8: MediaPlayer

    /**
     * Default round of 180000 ms, the same value radio_three sets.
     */
    var run_time = (60000 * 3).toLong()
    /**
     * 2000 * 4 * 1.5 = 12000 ms, which no seek bar position yields, so this interval holds until
     * the seek bar first moves.
     */
    var speechTimer_Time = (2000 * 4 * 1.5).toLong()
    var timer_nr = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Any language that contains neither "tr" nor "ar" gets the English clips; the "ar" check
        // runs second, so it wins if both match.
        var language = Locale.getDefault().language
        // Keep the screen on while training
        activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (language.contains("tr")) {
                language = "tr"
            }
        if (language.contains("ar")) {
            language = "ar"
        }
        // Exactly one set of eight clips is loaded, so the spoken language is fixed for the life
        // of this view.
        when (language) {
            "tr" -> {
                mp1 = MediaPlayer.create(activity, R.raw.tr_1)
                mp2 = MediaPlayer.create(activity, R.raw.tr_2)
                mp3 = MediaPlayer.create(activity, R.raw.tr_3)
                mp4 = MediaPlayer.create(activity, R.raw.tr_4)
                mp5 = MediaPlayer.create(activity, R.raw.tr_5)
                mp6 = MediaPlayer.create(activity, R.raw.tr_6)
                mp7 = MediaPlayer.create(activity, R.raw.tr_7)
                mp8 = MediaPlayer.create(activity, R.raw.tr_8)
            }
            "ar" -> {
                mp1 = MediaPlayer.create(activity, R.raw.ar_1)
                mp2 = MediaPlayer.create(activity, R.raw.ar_2)
                mp3 = MediaPlayer.create(activity, R.raw.ar_3)
                mp4 = MediaPlayer.create(activity, R.raw.ar_4)
                mp5 = MediaPlayer.create(activity, R.raw.ar_5)
                mp6 = MediaPlayer.create(activity, R.raw.ar_6)
                mp7 = MediaPlayer.create(activity, R.raw.ar_7)
                mp8 = MediaPlayer.create(activity, R.raw.ar_8)
            }
            else -> {
                mp1 = MediaPlayer.create(activity, R.raw.en_1)
                mp2 = MediaPlayer.create(activity, R.raw.en_2)
                mp3 = MediaPlayer.create(activity, R.raw.en_3)
                mp4 = MediaPlayer.create(activity, R.raw.en_4)
                mp5 = MediaPlayer.create(activity, R.raw.en_5)
                mp6 = MediaPlayer.create(activity, R.raw.en_6)
                mp7 = MediaPlayer.create(activity, R.raw.en_7)
                mp8 = MediaPlayer.create(activity, R.raw.en_8)
            }
        }

        // The header and the sample combo follow Global.punchNumber; any other value leaves the
        // layout text, and the call timer then picks no combo either.
        when (Global.punchNumber) {
            "1" -> {
                txt_punch_no.text = getString(R.string.mode_one_punch)
                punch_1.text = "1"
            }
            "2" -> {
                txt_punch_no.text = getString(R.string.mode_two_punch)
                punch_1.text = "1-2"
            }
            "3" -> {
                txt_punch_no.text = getString(R.string.mode_three_punch)
                punch_1.text = "1-2-3"
            }
        }

        // Restores the setup controls and stops whichever timers the flags mark running; clearing
        // the flags lets the next start build new timers.
        btn_settings_back.setOnClickListener {
            btn_start.visibility = View.VISIBLE
            divider5.visibility = View.VISIBLE
            radiogroup.visibility = View.VISIBLE
            textView_time.visibility = View.VISIBLE
            divider4.visibility = View.VISIBLE
            seekBar.visibility = View.VISIBLE
            textView_speed.visibility = View.VISIBLE
            SoundCheckBox.visibility = View.VISIBLE
            countdownText.visibility = View.GONE
            punch_1.visibility = View.GONE
            btn_settings_back.visibility = View.GONE
            // The non-null assertion relies on each flag being set only after its timer was
            // assigned.
            if (timer_running) {
                m_Timer!!.cancel()
            }
            if (pause_timer_running) {
                pause_Timer!!.cancel()
            }
            if (speechTimerRunning) {
                speech_timer!!.cancel()
            }
            timer_running = false
            speechTimerRunning = false
            pause_timer_running = false
        }

        // Only the spoken digits depend on this flag; beeps play regardless.
        SoundCheckBox.setOnCheckedChangeListener({ _, isChecked ->
            playComboSound = isChecked })

        btn_start.setOnClickListener({

            btn_start.visibility = View.GONE
            divider5.visibility = View.GONE
            radiogroup.visibility = View.GONE
            textView_time.visibility = View.GONE
            divider4.visibility = View.GONE
            seekBar.visibility = View.GONE
            textView_speed.visibility = View.GONE
            SoundCheckBox.visibility = View.GONE
            countdownText.visibility = View.VISIBLE
            punch_1.visibility = View.VISIBLE
            btn_settings_back.visibility = View.VISIBLE

            // Keeps a second round and call timer from stacking on top of a running round.
            if (!timer_running) {
                m_Timer = timer(run_time, 1000)
                m_Timer!!.start()
                // Green marks the work phase; the round timer's finish switches to red for the
                // break.
                countdownText.setBackgroundColor(Color.parseColor("#65f442"))
                isCancelled = false
                timer_running = true

                // The interval is fixed when this timer is built, and later restarts reuse the
                // same object, so a seek bar change takes effect only at the next start tap.
                speech_timer = SpeedSpeech_Timer(speechTimer_Time, 1000)
                speech_timer!!.start()
                speechTimerRunning = true
                mp = MediaPlayer.create(activity, R.raw.beep)
                mp.setOnCompletionListener { it.release() }
                mp.start()
            }

        })

        // Round lengths are read whenever a round timer is built, so a change here also applies to
        // the next round after a break.
        radio_one.setOnClickListener {
            run_time = (60000 * 1).toLong()
        }

        radio_two.setOnClickListener {
            run_time = (60000 * 2).toLong()
        }

        radio_three.setOnClickListener {
            run_time = (60000 * 3).toLong()
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    // Position 0 gives 8000 ms and each step down to position 6 removes 1000 ms,
                    // ending at 2000 ms; position 7 gives 1500 ms, and any other value leaves the
                    // interval unchanged.
                    when (progress) {
                        0 -> speechTimer_Time = (2000 * 4).toLong()
                        1 -> speechTimer_Time = (2000 * 3.5).toLong()
                        2 -> speechTimer_Time = (2000 * 3).toLong()
                        3 -> speechTimer_Time = (2000 * 2.5).toLong()
                        4 -> speechTimer_Time = (2000 * 2).toLong()
                        5 -> speechTimer_Time = (2000 * 1.5).toLong()
                        6 -> speechTimer_Time = (2000 * 1).toLong()
                        7 -> speechTimer_Time = (2000 * 0.75).toLong()
                    }
                }

                override fun onStartTrackingTouch(seek: SeekBar) {
                }

                override fun onStopTrackingTouch(seek: SeekBar) {
                }
            })
        }

    }

    /**
     * Cancels running timers so no tick or finish callback runs after the fragment leaves its
     * activity, and releases the clip players.
     */
    override fun onDetach() {
        if (timer_running) {
            m_Timer!!.cancel()
        }
        if (pause_timer_running) {
            pause_Timer!!.cancel()
        }
        if (speechTimerRunning) {
            speech_timer!!.cancel()
        }
        // Digit calls still due then play nothing on the released players.
        playComboSound = false
        listOf(mp1, mp2, mp3, mp4, mp5, mp6, mp7, mp8).forEach { it.release() }
        super.onDetach()
    }

    /**
     * Builds the work-round countdown, which shows the time left as mm:ss once per second.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                val timeString = timeString(millisUntilFinished)
                if (isCancelled) {
                    // Reassigning the current text freezes the display at its last value when
                    // cancelled.
                    countdownText.text = countdownText.text.toString()
                    this.cancel()
                } else {
                    countdownText.text = timeString
                }
            }

            /**
             * At round end this beeps, starts a fixed 60000 ms break, turns the display red, swaps
             * the running flags, shows a placeholder combo and stops the calls for the break.
             */
            override fun onFinish() {
                mp = MediaPlayer.create(activity, R.raw.beep)
                mp.setOnCompletionListener { it.release() }
                mp.start()
                pause_Timer = pause_timer(60000, 1000)
                pause_Timer!!.start()
                countdownText.setBackgroundColor(Color.parseColor("#FF0000"))

                pause_timer_running = true
                timer_running = false
                punch_1.text = " -- "
                // speechTimerRunning is left as it was, so back or onDetach may call cancel again
                // on this stopped timer.
                speech_timer!!.cancel()
            }
        }
    }

    /**
     * Builds the break countdown, with the same display and cancellation handling as the round
     * timer.
     */
    private fun pause_timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                val timeString = timeString(millisUntilFinished)
                if (isCancelled) {
                    countdownText.text = countdownText.text.toString()
                    this.cancel()
                } else {
                    countdownText.text = timeString
                }
            }

            override fun onFinish() {
                mp = MediaPlayer.create(activity, R.raw.beep)
                mp.setOnCompletionListener { it.release() }
                mp.start()
                countdownText.setBackgroundColor(Color.parseColor("#65f442"))

                // start() returns the timer itself, so the new round is assigned and started in
                // one step using the current run_time.
                m_Timer = timer(run_time, 1000).start()
                pause_timer_running = false
                timer_running = true
                // Restarts the same call timer object, so calls resume at the interval chosen at
                // the start tap.
                speech_timer!!.start()
            }
        }
    }

    /**
     * Builds the call timer: ticks only check for cancellation, and each finish picks a combo,
     * shows and speaks it, then restarts this same timer, so calls repeat every millisInFuture
     * until something cancels it.
     */
    private fun SpeedSpeech_Timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {

            override fun onTick(millisUntilFinished: Long) {
                if (isCancelled) {
                    this.cancel()
                }
            }

            override fun onFinish() {
                speechTimerRunning = false
                when (Global.punchNumber) {
                    "1" -> {
                        // The range 1..8 is inclusive and matches the eight digit clips.
                        val list1 = (1..8)
                        val randomNumber1 = list1.random()
                        punch_1.text = randomNumber1.toString()
                        speakNumber(randomNumber1)
                    }
                    "2" -> {
                        // Each entry has the form digit-dash-digit; entries listed more than once,
                        // such as "1-4" three times, are picked more often.
                        val list2 = arrayOf("1-2", "7-2", "7-1", "7-7", "2-1", "8-2", "1-4", "2-2", "5-5", "1-1", "3-2", "7-5", "6-1", "5-6", "6-2",
                                "6-5", "4-1", "1-4", "2-3", "1-3", "1-4", "1-5", "7-6", "5-1", "6-4", "6-4", "7-6", "5-3", "5-3", "3-3", "7-3")
                        val randomNumber2 = list2.indices.random()
                        punch_1.text = list2[randomNumber2]
                        // The digits sit at indices 0 and 2; for "7-2" the 7 is spoken at once and
                        // the 2 after 600 ms.
                        val substring = list2[randomNumber2].take(1)
                        speakNumber(substring.toInt())
                        val substring2 = list2[randomNumber2].substring(2, 3)
                        // These delayed calls are not cancelled by back or onDetach; they still
                        // reach speakNumber later.
                        Handler().postDelayed({
                            speakNumber(substring2.toInt())
                        }, 600)
                    }
                    "3" -> {
                        // Entries have the form d-d-d, with digits at indices 0, 2 and 4, spoken
                        // at 0, 600 and 1200 ms; "2-1-3" says 2, then 1, then 3.
                        val list3 = arrayOf("6-1-2", "7-6-5", "7-1-1", "6-5-6", "2-1-4", "8-2-1",
                                "1-4-1", "6-5-2", "2-3-1", "2-1-2", "3-2-1", "5-6-1", "6-1-2", "6-5-6", "1-2-1", "2-1-1", "2-1-3",
                                "2-2-6", "7-2-1", "6-5-2", "5-6-5", "7-2-7", "7-7-2")
                        val randomNumber3 = list3.indices.random()
                        punch_1.text = list3[randomNumber3]
                        val substring1 = list3[randomNumber3].take(1)
                        speakNumber(substring1.toInt())
                        val substring2 = list3[randomNumber3].substring(2, 3)
                        Handler().postDelayed({
                            speakNumber(substring2.toInt())
                        }, 600)
                        val substring3 = list3[randomNumber3].substring(4, 5)
                        Handler().postDelayed({
                            speakNumber(substring3.toInt())
                        }, 1200)
                    }
                }
                // Restarting here keeps the calls going with no gap beyond the interval itself.
                speech_timer!!.start()
                speechTimerRunning = true
            }
        }
    }

    /**
     * Plays the clip for digits 1 to 8; any other number, or a cleared playComboSound, plays
     * nothing.
     */
    fun speakNumber(num: Int) {
        if (playComboSound) {
            when (num) {
                1 -> mp1.start()
                2 -> mp2.start()
                3 -> mp3.start()
                4 -> mp4.start()
                5 -> mp5.start()
                6 -> mp6.start()
                7 -> mp7.start()
                8 -> mp8.start()
            }
        }
    }

    /**
     * Strips whole days and hours before formatting, so only minutes and seconds show; 179400 ms
     * gives 2 minutes and 59400 ms left, so "02:59".
     */
    internal fun timeString(millisUntilFinished: Long): String {
        var millisUntilFinished = millisUntilFinished
        val days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished)
        millisUntilFinished -= TimeUnit.DAYS.toMillis(days)

        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        millisUntilFinished -= TimeUnit.HOURS.toMillis(hours)

        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
        millisUntilFinished -= TimeUnit.MINUTES.toMillis(minutes)

        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }

    /**
     * Sets the flag so each timer cancels on its next tick, and when no round is flagged running
     * it blocks the calling thread for 1000 ms.
     */
    @Throws(InterruptedException::class)
    fun cancelTimer() {
        isCancelled = true
        if (!timer_running) {
            Thread.sleep(1000)
        }
    }

    companion object {
        /**
         * Takes no arguments; the combo mode comes from Global.punchNumber instead.
         */
        fun newInstance() =
            SettingsFragment()
    }
}
