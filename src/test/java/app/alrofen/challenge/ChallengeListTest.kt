/*
 * Robolectric tests of the challenge list screen in MainActivity: list rows and the total score,
 * swipe-to-delete with a confirmation, the free and premium row limits, the startup dialogs, and a
 * suggestion that fills the editor. Each test writes challenges, plays or preferences first and
 * only then calls startApp, so the app reads them when it starts. The shared helpers
 * (addChallenge, addPlay, startApp, idle, click, texts, prefs) create data and drive the app. The
 * local extensions read the fragment in the container, the toolbar menu and tagged dialogs, and
 * wait for the list's loader.
 */
package app.alrofen.challenge

import android.app.Dialog.BUTTON_NEGATIVE
import android.app.Dialog.BUTTON_POSITIVE
import android.os.Looper
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.*
import app.alrofen.challenges.ChallengeDashboardFragment
import app.alrofen.challenges.ChallengeEditFragment
import app.alrofen.database.MyContentProvider.Companion.CHALLENGES_URI
import app.alrofen.database.MyContentProvider.Companion.HISTORY_URI
import app.alrofen.database.MyContentProvider.Companion.STEPS_URI
import app.alrofen.main.MainActivity
import app.premium.PurchasePromptDialog
import app.settings.ExactAlarmPermissionDialog
import com.google.android.material.appbar.MaterialToolbar
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChallengeListTest {
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)
    private fun MainActivity.menu() = findViewById<MaterialToolbar>(R.id.toolbar).menu
    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag)
    /**
     * Clicks a button on the most recently shown AlertDialog, then idles so the work posted by the
     * click runs before the next assertion.
     */
    private fun press(button: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick().also { idle() }
    /**
     * Counts rows matching a raw SQL where clause through the content resolver; use closes the
     * cursor.
     */
    private fun count(uri: android.net.Uri, where: String) = app.contentResolver.query(uri, null, where, null, null)!!.use { it.count }

    /** The list's loader reads on another thread: wait until the row count matches */
    private fun MainActivity.rows(n: Int) = findViewById<RecyclerView>(R.id.challenge_list_view).apply {
        // Polls up to 200 times, about 2 s of 10 ms sleeps, idling the main looper each time so
        // the loader's result is delivered; the final assertEquals reports the expected and actual
        // counts if the wait runs out.
        repeat(200) { if (adapter!!.itemCount != n) { Thread.sleep(10); idle() } }
        assertEquals(n, adapter!!.itemCount)
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the !!
     * fails the test there.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    /** Swipe the row right with a finger */
    private fun RecyclerView.swipe(position: Int) {
        // Vertical centre of the row in the RecyclerView's coordinates, because top is relative to
        // the parent; every event uses this y.
        val y = row(position).run { top + height / 2f }
        val t = android.os.SystemClock.uptimeMillis()
        // Four events share downTime t and are 100 ms apart: down at x 10, moves to 60 and to 90%
        // of the width, then up there, so the finger moves right.
        listOf(ACTION_DOWN to 10f, ACTION_MOVE to 60f, ACTION_MOVE to width * .9f, ACTION_UP to width * .9f).forEachIndexed { i, (action, x) ->
            dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, x, y, 0)) }
        // Advances the main looper clock by 2 s so the delayed callbacks and animations started by
        // the swipe complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); idle()
    }

    /**
     * Exact alarms are allowed before each test; the exact-alarm test turns this off to get its
     * prompt.
     */
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun listShowsChallengesAndScoreAndOpensTheDashboard() {
        val yoga = addChallenge("Yoga", "🧘")
        addChallenge("Abs", "💪")
        // The score expected below is 1,042: the 1000-point seed history row plus 40 and 2 from
        // these plays.
        addPlay(yoga, "202601051000", 90, points = 40)
        addPlay(yoga, "202601061000", 30, points = 2)
        with(startApp().get()) {
            val texts = rows(2).texts()
            // The Abs row's emoji, name and no-plays text come before Yoga's; Yoga has plays, so
            // its sixth text is the average line.
            assertEquals(listOf("💪", "Abs", app.getString(R.string.challenge_no_plays), "🧘", "Yoga"), texts.take(5))
            assertTrue(texts[5].startsWith(app.getString(R.string.average)))
            assertEquals(listOf("1,042 points"), findViewById<View>(R.id.score_view).texts())
            // Row 1 is Yoga, and its dashboard receives Yoga's id as CHALLENGE_ID.
            rows(2).row(1).performClick(); idle()
            assertEquals(yoga, (shown() as ChallengeDashboardFragment).requireArguments().getLong("CHALLENGE_ID"))
        }
    }

    @Test
    fun swipeAsksThenDeletesTheChallengeItsStepsAndDetachesItsHistory() {
        val id = addChallenge("Yoga", steps = listOf("Sun" to 60, "Moon" to 30))
        addPlay(id, "202601051000", 90)
        with(startApp().get()) {
            rows(1).swipe(0)
            // Cancelling keeps the row, and its translationX must be back to 0.
            press(BUTTON_NEGATIVE)
            assertEquals(0f, rows(1).row(0).translationX)
            rows(1).swipe(0)
            press(BUTTON_POSITIVE)
            rows(0)
        }
        // Both counts must be zero, so the challenge and its two steps are gone.
        assertEquals(0, count(CHALLENGES_URI, "_id = $id") + count(STEPS_URI, "step_challenge_id = $id"))
        // The play survives the delete, but its challenge id is set to 0.
        assertEquals(1, count(HISTORY_URI, "history_challenge_id = 0 and history_seconds = 90"))
    }

    @Test
    fun freeUserGetsFiveRowsThePremiumItemAndThePurchasePromptPremiumGetsAll() {
        // Six challenges, one more than the five rows a free user sees.
        for (name in listOf("A", "B", "C", "D", "E", "F")) addChallenge(name)
        for (premium in listOf(false, true)) {
            // commit writes synchronously, so the new premium value is stored before the app
            // starts.
            prefs.edit().putBoolean("PREF_PREMIUM_INAPP", premium).commit()
            val c = startApp()
            with(c.get()) {
                rows(if (premium) 6 else 5)
                assertEquals(!premium, menu().findItem(R.id.action_premium).isVisible)
                click(R.id.fab_add_challenge)
                assertEquals(!premium, dialog("PremiumFeatureDialog") is PurchasePromptDialog)
                assertEquals(premium, shown() is ChallengeEditFragment)
            }
            // The activity is destroyed so the next pass starts a new one that reads the changed
            // premium flag.
            c.pause().stop().destroy()
        }
    }

    @Test
    fun exactAlarmPromptAndOneTimeThemeAnnouncement() {
        // Overrides the @Before setting so the exact-alarm dialog is shown.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        prefs.edit().putBoolean("PREF_SHOW_ANNOUNCEMENT_THEME_COLORS", true).commit()
        with(startApp().get()) {
            val alarm = dialog("AlarmAccessDialog")
            assertTrue(alarm is ExactAlarmPermissionDialog && !alarm.isCancelable)
            assertTrue(dialog("ThemeColorsAnnouncementDialog") is ThemeColorsAnnouncementDialog)
        }
        // The announcement flag is cleared after it is shown once.
        assertFalse(prefs.getBoolean("PREF_SHOW_ANNOUNCEMENT_THEME_COLORS", true))
    }

    @Test
    fun suggestionPrefillsTheEditorAndSavesItsSteps() {
        val names = app.resources.getStringArray(R.array.breathingStepNames).toList()
        with(startApp().get()) {
            menu().performIdentifierAction(R.id.action_suggestions, 0); idle()
            // Row 2 is the third suggestion, which the assertions below expect to be the breathing
            // one.
            findViewById<RecyclerView>(R.id.suggestion_recyclerview).row(2).performClick(); idle()
            assertTrue(shown() is SuggestionFragment)
            click(R.id.fab)
            // The editor opened from a suggestion gets MODE 3; the dashboard's edit action passes
            // 2.
            assertEquals(3, shown()!!.requireArguments().getInt("MODE"))
            assertTrue(shown()!!.requireView().texts().containsAll(listOf("Breathing break") + names))
            click(R.id.saveBtn)
            assertTrue(shown() is ChallengesFragment)
        }
        assertEquals(1, count(CHALLENGES_URI, "challenge_name = 'Breathing break'"))
        // Each suggestion step is saved, so the count of steps with an order up to the number of
        // names equals that number.
        assertEquals(names.size, count(STEPS_URI, "step_order <= ${names.size}"))
    }
}
