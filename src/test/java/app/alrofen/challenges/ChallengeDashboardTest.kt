/*
 * Robolectric tests of the challenge dashboard, opened by tapping the first list row: the average,
 * record and high-score marks with an estimated finish time, stats and streaks locked for free
 * users, three charts with month or year grouping, sharing a mark as an image, resetting marks,
 * the toolbar actions, the play arguments and the reminder-days dialog. Play dates are built
 * relative to today with day, so streak and ten-day figures do not depend on when the tests run.
 * Charts are read through their MPAndroidChart data sets with shows, which also checks that x runs
 * 0, 1, 2 and onward.
 */
package app.alrofen.challenges

import android.Manifest
import android.app.Application
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.alrofen.addChallenge
import app.alrofen.addPlay
import app.alrofen.app
import app.alrofen.challenge.ChallengesFragment
import app.alrofen.challenge.PlayChallengeFragment
import app.alrofen.database.MyContentProvider
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.prefs
import app.alrofen.startApp
import app.alrofen.ui.TimeEvolutionChartMarker
import app.analytics.TimeFormatter
import app.premium.PaywallFragment
import com.github.mikephil.charting.charts.BarLineChartBase
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChallengeDashboardTest {
    /** hhmm on the day offset days from today, as yyyyMMddHHmm */
    private fun day(offset: Int, hhmm: String = "1200") = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time) + hhmm

    /** Tap the first list row to open the dashboard */
    private fun openDashboard(): MainActivity {
        val activity = startApp().get()
        activity.findViewById<RecyclerView>(R.id.challenge_list_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        return activity
    }

    /**
     * marks and stats list view ids in the order the assertions give their texts: average, record,
     * high score; then total time, times played, longest streak and current streak.
     */
    private val marks = listOf(R.id.challenge_dashboard_average_time, R.id.challenge_dashboard_record_time, R.id.challenge_dashboard_high_score)
    private val stats = listOf(R.id.challenge_dashboard_total_time, R.id.challenge_dashboard_times_played,
        R.id.challenge_dashboard_longest_streak, R.id.challenge_dashboard_current_streak)
    private val MainActivity.shown get() = supportFragmentManager.findFragmentById(R.id.container)
    private fun MainActivity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.menu(id: Int) {
        findViewById<Toolbar>(R.id.challenge_dashboard_toolbar).menu.performIdentifierAction(id, 0); idle()
    }
    private fun MainActivity.chart(id: Int) = findViewById<BarLineChartBase<*>>(id)
    /** "y x-axis-label" for each chart point (x in order from 0) */
    private fun BarLineChartBase<*>.shows() = getData()!!.getDataSetByIndex(0).let { set ->
        List(set.getEntryCount()) { i -> set.getEntryForIndex(i).also { assertEquals(i.toFloat(), it.x) }
            .let { "${it.y.toInt()} " + xAxis.getValueFormatter().getFormattedValue(it.x) } }
    }
    /** The plays chart's value label (the lock character when free) */
    private fun MainActivity.barLabel() =
        chart(R.id.challenge_dashboard_plays_chart).getData()!!.getDataSetByIndex(0).getValueFormatter().getFormattedValue(5f)
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun archived(id: Long) = app.contentResolver.query(MyContentProvider.HISTORY_URI, arrayOf("history_archived"),
        "history_challenge_id = ?", arrayOf(id.toString()), null)!!.use { c -> List(c.count) { c.moveToNext(); c.getInt(0) } }

    @Test
    fun marksShowAverageRecordAndHighScoreAndTheFinishTime() {
        val id = addChallenge("Run")
        // Average (100 + 200 + 300) / 3 = 200 s shows as 3 min 20 sec, record 100 s as 1 min 40
        // sec, and the best score is 30.
        addPlay(id, day(-1), 100, 10); addPlay(id, day(-2), 200, 30); addPlay(id, day(-3), 300, 20)
        // If this play counted towards time, the average would fall to 150 s and the record to 0.
        addPlay(id, day(-4), 0, 5) // zero-length plays count for the score only
        // now + the 200 s average (read before and after, in case the minute turns meanwhile)
        val finish = { LocalDateTime.now().plusSeconds(200).let { TimeFormatter.formatTime(app, it.hour, it.minute) } }
        val before = finish()
        val activity = openDashboard()
        assertEquals(listOf("3 min 20 sec", "1 min 40 sec", "30 points"), marks.map { activity.text(it) })
        val message = { activity.text(R.id.challenge_dashboard_average_message) }
        assertTrue(message() in setOf(before, finish()).map { "Start now and you will finish at about $it" })
        // TIME_TICK refreshes the finish time every minute
        activity.findViewById<TextView>(R.id.challenge_dashboard_average_message).text = ""
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK)); idle()
        assertTrue(message().endsWith(finish()))
    }

    @Test
    fun freeUsersSeeLockedStatsAndThePremiumCardOpensThePaywall() {
        val id = addChallenge("Read")
        addPlay(id, day(-1), 60)
        val activity = openDashboard()
        // All four stats show the locked label for a free user.
        assertEquals(List(4) { "Premium" }, stats.map { activity.text(it) })
        assertEquals("PREMIUM", activity.barLabel())
        activity.tap(R.id.challenge_dashboard_premium_button)
        assertTrue(activity.shown is PaywallFragment)
    }

    @Test
    fun premiumUsersSeeTotalsStreaksAndTheTenDayActivity() {
        prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
        val id = addChallenge("Read")
        // two plays on one day and one the day before and after: a streak of 3 up to yesterday
        for (date in listOf(day(-6), day(-3), day(-2, "0800"), day(-2, "2000"), day(-1))) addPlay(id, date, 60)
        val activity = openDashboard()
        assertEquals(listOf("5 min", "5", "3", "3"), stats.map { activity.text(it) })
        assertEquals("5", activity.barLabel())
        val progress = activity.findViewById<LinearProgressIndicator>(R.id.challenge_dashboard_progress)
        assertEquals(4 to 10, progress.progress to progress.max)
        assertFalse(activity.findViewById<View>(R.id.challenge_dashboard_premium_card).isShown)
    }

    @Test
    fun chartsShowTimesPlaysAndTimePlayedByMonthAndByYear() {
        val id = addChallenge("Swim")
        // The line chart has one point per play, while the grouped charts combine the two March
        // plays into 2 plays and 300 s.
        addPlay(id, "202403151200", 100); addPlay(id, "202403201200", 200)
        addPlay(id, "202404011200", 50); addPlay(id, "202501101200", 300)
        val activity = openDashboard()
        val line = activity.chart(R.id.challenge_dashboard_time_evolution_chart)
        assertEquals(listOf("100 Mar 24", "200 Mar 24", "50 Apr 24", "300 Jan 25"), line.shows())
        assertTrue(line.getMarker() is TimeEvolutionChartMarker)
        // Every line chart point is highlighted, so the count equals the four plays.
        assertEquals(4, line.getHighlighted()!!.size)
        assertEquals(listOf("2 Mar", "1 Apr", "1 Jan"), activity.chart(R.id.challenge_dashboard_plays_chart).shows())
        assertEquals(listOf("300 Mar 24", "50 Apr 24", "300 Jan 25"),
            activity.chart(R.id.challenge_dashboard_time_played_chart).shows())
        for (spinner in listOf(R.id.challenge_dashboard_plays_spinner, R.id.challenge_dashboard_time_played_spinner))
            // Position 1 switches both spinners to year grouping, which is stored in preferences.
            activity.findViewById<Spinner>(spinner).setSelection(1)
        idle()
        assertEquals(1, prefs.getInt("PREF_CHART_GROUPING_PLAYS", 0))
        assertEquals(listOf("3 2024", "1 2025"), activity.chart(R.id.challenge_dashboard_plays_chart).shows())
        assertEquals(listOf("350 2024", "300 2025"),
            activity.chart(R.id.challenge_dashboard_time_played_chart).shows())
    }

    @Test
    fun shareAMarkHandsAPngToTheShareIntent() {
        val id = addChallenge("Run", "🏃")
        // A record of 95 s, shown as 1 min 35 sec on the card.
        addPlay(id, day(-1), 95)
        val activity = openDashboard()
        activity.tap(R.id.challenge_dashboard_record_share)
        val card = (activity.supportFragmentManager.findFragmentByTag("ShareMarkDialog") as ShareChallengeDialog).requireDialog()
        assertEquals("1 min 35 sec", card.findViewById<TextView>(R.id.mark_dialog_mark).text.toString())
        card.findViewById<View>(R.id.mark_dialog_button).performClick(); idle()
        val chooser = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        // The PNG is written as alrofen.png in filesDir and shared through the FileProvider
        // content URI.
        assertEquals(Uri.parse("content://app.alrofen.fileprovider/files/alrofen.png"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(File(app.filesDir, "alrofen.png").length() > 0)
        // The share dialog is dismissed once the chooser is started.
        assertNull(activity.supportFragmentManager.findFragmentByTag("ShareMarkDialog"))
    }

    @Test
    fun resetMarksArchivesThePlaysAndShowsNotSet() {
        val id = addChallenge("Run")
        addPlay(id, day(-1), 100); addPlay(id, day(-2), 200)
        val activity = openDashboard()
        // The menu item with id challenge_action_help opens the reset confirmation; its positive
        // button archives every play.
        activity.menu(R.id.challenge_action_help)
        latestAlert().getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals(List(3) { "Not set" }, marks.map { activity.text(it) })
        assertFalse(activity.findViewById<View>(R.id.challenge_dashboard_average_share).isShown)
        // Both plays are kept but flagged archived, so the marks ignore them.
        assertEquals(listOf(1, 1), archived(id))
        // A new dashboard also shows Not set, so the reset is stored in the database.
        assertEquals(List(3) { "Not set" }, openDashboard().let { a -> marks.map { a.text(it) } })
    }

    @Test
    fun menuEditsDeletesAndUpReturnsToTheList() {
        val id = addChallenge("Run")
        var activity = openDashboard()
        activity.menu(R.id.challenge_action_edit)
        val args = (activity.shown as ChallengeEditFragment).requireArguments()
        // The edit action opens the editor in MODE 2 with this challenge's id.
        assertEquals(2 to id, args.getInt("MODE") to args.getLong("CHALLENGE_ID"))

        activity = openDashboard()
        activity.menu(R.id.challenge_action_delete)
        latestAlert().getButton(BUTTON_NEGATIVE).performClick(); idle()
        // Declining the delete leaves the dashboard open.
        assertTrue(activity.shown is ChallengeDashboardFragment)
        activity.menu(R.id.challenge_action_delete)
        latestAlert().getButton(BUTTON_POSITIVE).performClick(); idle()
        assertTrue(activity.shown is ChallengesFragment)
        assertEquals(0, app.contentResolver.query(MyContentProvider.CHALLENGES_URI, null, null, null, null)!!.use { it.count })

        // The only challenge was just deleted, so a new one is needed for the list row.
        addChallenge("Swim")
        activity = openDashboard()
        val toolbar = activity.findViewById<Toolbar>(R.id.challenge_dashboard_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick(); idle()
        assertTrue(activity.shown is ChallengesFragment)
    }

    @Test
    fun playButtonStartsPlayWithTheMarksAndSteps() {
        val id = addChallenge("Morning", "☀", listOf("Wash" to 60, "Dress" to 120))
        // With one 170-second play, average and record are both 170, and the high score is 40.
        addPlay(id, day(-1), 170, 40)
        val activity = openDashboard()
        activity.tap(R.id.challenge_dashboard_play_fab)
        val args = (activity.shown as PlayChallengeFragment).requireArguments()
        assertEquals(listOf(170, 170, 40), listOf("AVERAGE_TIME", "RECORD_TIME", "HIGH_SCORE").map { args.getInt(it) })
        // Step names are followed by step icons, and both steps are expected to use the
        // challenge's icon.
        assertEquals(listOf("Wash", "Dress", "☀", "☀"), args.getStringArray("STEP_NAMES")!!.toList() + args.getStringArray("STEP_ICONS")!!)
        assertEquals(listOf(60, 120), args.getIntArray("STEP_SECONDS")!!.toList())
    }

    @Test
    fun reminderDaysDialogReturnsMondayFirstDaysForASundayFirstWeek() {
        // The week start setting of 1 makes the dialog list Sunday first.
        prefs.edit().putInt("PREF_WEEK_START", 1).commit()
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The stored days string starts with Monday, so its one set day is Monday, at index 1 in
        // the Sunday-first dialog.
        addChallenge("Run", reminderDays = "1000000", reminderTime = "0730")
        val activity = openDashboard()
        activity.menu(R.id.challenge_action_edit)
        activity.tap(R.id.reminderDaysCard)
        val dialog = latestAlert()
        assertEquals(listOf("SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"),
            List(7) { dialog.listView.adapter.getItem(it).toString() })
        assertEquals(listOf(1), (0 until 7).filter { dialog.listView.isItemChecked(it) })
        // Checks Sunday as well, so the saved days read Sun, Mon.
        shadowOf(dialog.listView).performItemClick(0) // Sunday
        dialog.getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Sun, Mon", activity.text(R.id.reminderDaysView))
        activity.tap(R.id.reminderDaysCard)
        // The neutral button and then the positive button end with every day selected.
        latestAlert().getButton(BUTTON_NEUTRAL).performClick()
        latestAlert().getButton(BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Every day", activity.text(R.id.reminderDaysView))
    }
}
