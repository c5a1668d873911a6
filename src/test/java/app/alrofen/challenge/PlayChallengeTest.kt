/*
 * Robolectric tests of the play screen, reached through the first list row, the dashboard and its
 * play button: stepping through with the done button, the history rows written on completion, the
 * result dialog, pause and resume kept in preferences across a restart, the step-end alarm
 * signals, exit with undo, the milestone bonus and sharing the result card. Time passes only
 * through elapse, which moves Robolectric's clock. Expected seconds are therefore read back from
 * the stored run start rather than added up. The history helper keeps only rows with a reason
 * above 0, so the database's seed row never shows up in its results.
 */
package app.alrofen.challenge

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.alrofen.addChallenge
import app.alrofen.addPlay
import app.alrofen.app
import app.alrofen.challenges.ChallengeDashboardFragment
import app.alrofen.click
import app.alrofen.database.MyContentProvider.Companion.HISTORY_URI
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.prefs
import app.alrofen.startApp
import app.alrofen.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayChallengeTest {
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Runs the main looper forward by the given seconds, executing every task that falls due;
     * SystemClock moves with it, so chronometers and elapsedRealtime advance together.
     */
    private fun elapse(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    /** The user's path: first list row → dashboard → play button */
    private fun openPlay(activity: MainActivity = startApp().get()): MainActivity {
        // Callers that need the controller start the app themselves and pass the activity; the
        // others let the default start it.
        activity.findViewById<RecyclerView>(R.id.challenge_list_view)
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        activity.click(R.id.challenge_dashboard_play_fab)
        assertTrue(activity.shown() is PlayChallengeFragment)
        return activity
    }

    /** The seconds recorded (from the saved start time, as Robolectric's idle also moves the clock a little) */
    private fun runSeconds() = ((SystemClock.elapsedRealtime() - prefs.getLong("PREF_ONGOING_BASE_CHALLENGE", 0)) / 1000).toInt()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** History rows (reason, reason_amount, seconds, points) in insertion order */
    private fun history(): List<List<Int>> = app.contentResolver.query(HISTORY_URI,
        arrayOf("history_reason", "history_reason_amount", "history_seconds", "history_points"), "history_reason > 0", null, "_id")!!
        .use { c -> generateSequence { if (c.moveToNext()) (0..3).map { c.getInt(it) } else null }.toList() }

    /**
     * The cast and the !! fail the test if the completion dialog fragment or its dialog is
     * missing.
     */
    private fun resultDialog(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentByTag("ChallengeCompletedDialog") as DialogFragment).dialog!!

    @Test
    fun twoStepRunPlayedToTheEndStoresOneRowAndShowsTheResult() {
        // The second step lasts 0 seconds, and it is still finished with the done button.
        addChallenge("Stretch", "🧘", listOf("Warm up" to 30, "Cool down" to 0))
        val activity = openPlay()
        assertEquals("Warm up", activity.text(R.id.titleView))
        // Both the step chronometer and the step progress bar must be visible for the 30-second
        // step.
        for (id in listOf(R.id.chronoStep, R.id.stepProgressIndicator)) assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        elapse(4)
        activity.click(R.id.doneButton)
        assertEquals("Cool down", activity.text(R.id.titleView))
        elapse(3)
        val seconds = runSeconds()
        activity.click(R.id.doneButton)
        // Exactly one row is written: reason 1, amount 0, the run's seconds and 1000 points.
        assertEquals(listOf(listOf(1, 0, seconds, 1000)), history())
        // Completion resets the ongoing challenge id to 0.
        assertEquals(0L, prefs.getLong("PREF_ONGOING_CHALLENGE_ID", -1))
        assertTrue(activity.shown() is ChallengeDashboardFragment)
        val texts = resultDialog(activity).window!!.decorView.texts()
        // The text list is the failure message, so a mismatch prints what the dialog showed.
        assertTrue(texts.toString(), "New record!" in texts && "Time: 00:%02d".format(seconds) in texts && "Points: 1,000" in texts)
    }

    @Test
    fun resultCaseFollowsRecordAndAverage() {
        // record 2 s, average 11 s: 20 s is worse than average, 5 s better
        val id = addChallenge("Run")
        // After the 20-second run the history holds 2, 20 and about 20 s, an average of about 14,
        // so the 5 s run is still faster than average.
        addPlay(id, "202601010800", 2); addPlay(id, "202601020800", 20)
        for ((seconds, expected) in listOf(20L to "slower than your average", 5L to "faster than your average")) {
            // Each pass starts a new activity through openPlay.
            val activity = openPlay()
            elapse(seconds)
            activity.click(R.id.doneButton)
            val message = resultDialog(activity).findViewById<TextView>(R.id.messageView).text
            assertTrue(message.toString(), expected in message)
        }
    }

    @Test
    fun pauseKeepsTheElapsedTimeAndTheRunIsRestoredOnReopen() {
        addChallenge("Stretch", "🧘", listOf("Warm up" to 30, "Cool down" to 60))
        val controller = startApp()
        val activity = openPlay(controller.get())
        elapse(5)
        activity.click(R.id.doneButton)
        elapse(5)
        activity.click(R.id.pauseButton)
        // The paused run's elapsed time is stored in milliseconds, here about 10 s.
        val pausedSeconds = prefs.getLong("PREF_ONGOING_ELAPSED_CHALLENGE", 0) / 1000
        // The step value is negated to get the seconds left on the countdown step, which is
        // compared with chronoStep after the restart.
        val stepLeft = -prefs.getLong("PREF_ONGOING_ELAPSED_STEP", 0) / 1000
        // These 120 s pass while paused and must not reach the recorded time.
        elapse(120)
        controller.pause().stop().destroy()
        // reopening the app goes back to the stored run: same step, still paused
        val again = startApp().get()
        assertTrue(again.shown() is PlayChallengeFragment)
        assertEquals("Cool down", again.text(R.id.titleView))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.resumeButton).visibility)
        again.click(R.id.resumeButton)
        // the 120 s paused are not counted, the step countdown goes on from where it stopped
        assertEquals("00:%02d".format(pausedSeconds), again.text(R.id.chronoChallenge))
        assertEquals("00:%02d".format(stepLeft), again.text(R.id.chronoStep))
        elapse(2)
        val seconds = runSeconds()
        again.click(R.id.doneButton)
        assertEquals(seconds, history().single()[2])
        // About 5 + 5 + 2 s plus Robolectric's small clock drift; the 120 s pause would push it
        // far above 20.
        assertTrue(seconds < 20)
    }

    @Test
    fun anotherChallengeOpenedWhileARunIsStoredStartsFresh() {
        // A has three 0-second steps; the two done clicks leave the run stored on its third step.
        addChallenge("A", "🅰", listOf("a1" to 0, "a2" to 0, "a3" to 0))
        val b = addChallenge("B", "🅱", listOf("b1" to 0))
        val activity = openPlay()
        activity.click(R.id.doneButton); activity.click(R.id.doneButton)
        // These extras make the new activity open B's dashboard directly.
        val intent = Intent().putExtra("OPEN_CHALLENGE_DASHBOARD", true).putExtra("CHALLENGE_ID", b)
            .putExtra("CHALLENGE_NAME", "B").putExtra("CHALLENGE_ICON", "🅱")
        // B's dashboard does not jump into A's run; B's play starts on B's own first step
        val other = startApp(intent = intent).get()
        assertTrue(other.shown() is ChallengeDashboardFragment)
        other.click(R.id.challenge_dashboard_play_fab)
        assertEquals("b1", other.text(R.id.titleView))
        // Starting B replaces A as the stored ongoing challenge.
        assertEquals(b, prefs.getLong("PREF_ONGOING_CHALLENGE_ID", 0))
    }

    @Test
    fun stepEndSignalsThenExitAsksAndUndoesTheRun() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        prefs.edit().putBoolean("PREF_TIMERS_VOICE", true).putBoolean("PREF_PLAY_SCREEN_ON", true)
            .putBoolean("PREF_PLAY_DND", true).commit()
        addChallenge("Stretch", "🧘", listOf("Warm up" to 30))
        val activity = startApp().get()
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // Without notification policy access, the do-not-disturb filter could not be changed.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        openPlay(activity)
        // while playing: screen kept on, do-not-disturb on
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
        // the step's end: the exact alarm reaches TimerReceiver -> ReminderActionHandler
        val alarmManager = activity.getSystemService(AlarmManager::class.java)
        // The single step's end is scheduled as an exact alarm; !! fails the test if none is set.
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm()!!
        // Sending the alarm's PendingIntent directly runs the step-end handling without waiting
        // out the 30 s.
        alarm.operation!!.send(); idle()
        val vibrator = app.getSystemService(VibratorManager::class.java).defaultVibrator
        assertTrue(shadowOf(vibrator).isVibrating)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Completes the TextToSpeech initialisation by hand, after which the step's end is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Time is up for Warm up", shadowOf(tts).lastSpokenText)

        // Back asks for confirmation; the negative button then ends the run without saving it.
        activity.onBackPressedDispatcher.onBackPressed(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(0L, prefs.getLong("PREF_ONGOING_CHALLENGE_ID", -1))
        assertTrue(activity.shown() is ChallengeDashboardFragment)
        assertTrue(shadowOf(tts).isShutdown)
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.currentInterruptionFilter)
        // An undone run writes no history row; the seed row is excluded by the helper.
        assertTrue(history().isEmpty())
    }

    @Test
    fun completionOnAMilestoneCountAddsTheBonusRow() {
        val id = addChallenge("Run")
        // Nine earlier plays with distinct dates, so this run is the tenth.
        repeat(9) { addPlay(id, "20260101080$it", 30) }
        val activity = openPlay()
        elapse(40)
        activity.click(R.id.doneButton)
        // The bonus row has reason 2, amount 10 for the tenth play, 0 seconds and 1000 points.
        assertEquals(listOf(2, 10, 0, 1000), history().last())
        assertTrue(prefs.getBoolean("PREF_NEW_REWARD", false))
    }

    @Test
    fun showOffCardIsSharedAsAFileProviderImage() {
        addChallenge("Run")
        val activity = openPlay()
        elapse(3)
        activity.click(R.id.doneButton)
        resultDialog(activity).findViewById<View>(R.id.shareButton).performClick(); idle()
        val showOff = activity.supportFragmentManager.findFragmentByTag("ShowOffFragment")
        // The share button replaces the container's fragment with the result card, tagged
        // ShowOffFragment.
        assertTrue(showOff is ChallengeResultFragment && activity.shown() == showOff)
        activity.click(R.id.first_cardview_button)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is shared through the app's FileProvider authority instead of a file path.
        assertEquals("app.alrofen.fileprovider", uri.authority)
        assertTrue(File(app.filesDir, "alrofen.png").length() > 0)
    }
}
