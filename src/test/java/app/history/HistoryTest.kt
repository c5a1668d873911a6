/*
 * Drives the history screen of the running app through Robolectric. setUp stores one challenge and
 * three completed runs through the provider, openHistory starts the app and clicks the score card,
 * and each test checks the rows shown against the provider's history table. Helpers read the
 * amounts from the list's attached children, feed ItemTouchHelper real touch events for a swipe,
 * and answer the latest AlertDialog. Every expected list also has a +1,000 pts row that no test
 * adds; it is stored with reason 0, and the tests expect it to survive every delete.
 */
package app.history

import android.content.ContentValues
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.alrofen.addChallenge
import app.alrofen.addPlay
import app.alrofen.app
import app.alrofen.click
import app.alrofen.database.MyContentProvider
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.prefs
import app.alrofen.startApp
import app.alrofen.texts
import app.premium.PaywallFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class HistoryTest {
    /**
     * Set in setUp so that tests can add more plays to the same challenge.
     */
    private var challengeId = 0L

    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The runs are inserted as Jan, Mar, Feb with 10, 30 and 20 points, so the expected order
        // can only come from sorting by date, not from insertion order.
        challengeId = addChallenge("Run", "🏃")
        addPlay(challengeId, "202401010800", 60, 10)
        addPlay(challengeId, "202403010800", 90, 30)
        addPlay(challengeId, "202402010800", 120, 20)
        // addPlay leaves the challenge name and icon empty, so every completed-run row (reason 1)
        // is given them here, and rows can show "Run" and its icon.
        app.contentResolver.update(MyContentProvider.HISTORY_URI, ContentValues().apply {
            put("history_challenge_name", "Run"); put("history_challenge_icon", "🏃") }, "history_reason = 1", null)
    }

    /** List → score card → history */
    private fun openHistory(): MainActivity {
        val activity = startApp().get()
        activity.click(R.id.score_card)
        return activity
    }

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.recycleView)
    /**
     * The !! fails for a position whose view holder is not bound, so only rows on screen can be
     * used.
     */
    private fun MainActivity.row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Reads only the attached children, in layout order, so the result is what the screen shows.
     */
    private fun MainActivity.amounts() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.amount).text.toString() }
    /**
     * Returns "reason:points" strings ordered by history_date; the seed row's date sorts after the
     * 2024 rows, so it comes last.
     */
    private fun reasons() = app.contentResolver.query(MyContentProvider.HISTORY_URI, arrayOf("history_reason", "history_points"), null, null, "history_date")!!
        .use { c -> generateSequence { if (c.moveToNext()) "${c.getInt(0)}:${c.getInt(1)}" else null }.toList() }

    /** Swipe the row right (with real touches to ItemTouchHelper) */
    private fun MainActivity.swipe(i: Int) {
        // The vertical middle of the row, in the list's coordinates, is used for every event of
        // the swipe.
        val y = row(i).run { top + height / 2f }
        fun send(action: Int, x: Int) = list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x.toFloat(), y, 0))
        send(MotionEvent.ACTION_DOWN, 10)
        // Moves in 40 px steps and advances the clock 10 ms before each one, so the drag arrives
        // gradually as a real swipe would.
        for (x in 40..list.width step 40) { ShadowLooper.idleMainLooper(10, MILLISECONDS); send(MotionEvent.ACTION_MOVE, x) }
        send(MotionEvent.ACTION_UP, list.width)
        // Three seconds let the swipe animation end and its callback run.
        ShadowLooper.idleMainLooper(3, SECONDS)
    }

    /**
     * Clicks the button on the newest dialog, then settles the loop and advances one more second
     * so the dismissal and its follow-up work run.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
        ShadowLooper.idleMainLooper(1, SECONDS)
    }

    @Test
    fun historyListsNewestFirstAndPremiumCardOpensThePaywall() {
        // Dated Dec 2023, this row is the oldest and must show last, with its negative sign.
        addPlay(challengeId, "202312010800", 30, -5)
        val activity = openHistory()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("HistoryListFragment") is HistoryFragment)
        // the seed row was written at install time, so it is the newest
        assertEquals(listOf("+1,000 pts", "+30 pts", "+20 pts", "+10 pts", "-5 pts"), activity.amounts())
        // Row 1 is the newest run (Mar 1, 90 s shown as 01:30).
        assertEquals(listOf("🏃", "Mar 1, 2024", "Completed Run (01:30)", "+30 pts"), activity.row(1).texts())
        activity.click(R.id.record_card_holder)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PaywallFragment)
    }

    @Test
    fun swipeDeletesOneEntryAfterConfirmCancelKeepsItAndTrimRemovesStaleRewards() {
        // a reward for 3 completed runs: no longer earned once one run is gone
        addPlay(0, "202403020800", 0, 50)
        app.contentResolver.update(MyContentProvider.HISTORY_URI, ContentValues().apply {
            put("history_reason", 2); put("history_reason_amount", 3) }, "history_points = 50", null)
        val activity = openHistory()
        assertEquals(listOf("+1,000 pts", "+50 pts", "+30 pts", "+20 pts", "+10 pts"), activity.amounts())

        // Position 0 is the seed row.
        activity.swipe(0) // the seed row cannot be deleted: a toast, no dialog
        assertEquals("Only entries of completed challenges can be deleted.", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        // Position 2 is the Mar 1 run worth +30; cancelling must keep all five rows in the table
        // and on screen.
        activity.swipe(2)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(5, reasons().size)
        assertEquals(listOf("+1,000 pts", "+50 pts", "+30 pts", "+20 pts", "+10 pts"), activity.amounts())

        activity.swipe(2)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The Mar 1 run is deleted, leaving two runs, fewer than the three the reward needs, so
        // the +50 row is removed as well.
        assertEquals(listOf("1:10", "1:20", "0:1000"), reasons())
        assertEquals(listOf("+1,000 pts", "+20 pts", "+10 pts"), activity.amounts())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The score card sums what remains: 1000 + 20 + 10 = 1,030.
        assertEquals("1,030 points", activity.findViewById<TextView>(R.id.score_view).text.toString())
    }

    @Test
    fun freeUsersSeeAllButTenRowsLockedPremiumUsersNone() {
        // Eight more plays make eleven runs plus the seed row, twelve rows in all, so a free user
        // sees the first two shown as locked.
        for (day in 10..17) addPlay(challengeId, "202404${day}0800", 60, 5)
        val activity = openHistory()
        assertEquals(listOf("Premium", "Premium", "+5 pts"), activity.amounts().take(3))
        // The flag is read when the screen is built, so the history is popped and opened again.
        prefs.edit().putBoolean("PREF_PREMIUM_SUBS", true).commit()
        activity.supportFragmentManager.popBackStack()
        idle()
        activity.click(R.id.score_card)
        assertEquals(listOf("+1,000 pts", "+5 pts"), activity.amounts().take(2))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.record_card_holder).visibility)
    }

    @Test
    fun deleteAllKeepsOnlyTheSeedRow() {
        val activity = openHistory()
        // Triggers the toolbar's delete action; the confirmation dialog is then answered.
        activity.findViewById<Toolbar>(R.id.history_toolbar).menu.performIdentifierAction(R.id.action_delete, 0)
        idle()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("0:1000"), reasons())
        assertEquals(listOf("+1,000 pts"), activity.amounts())
    }
}
