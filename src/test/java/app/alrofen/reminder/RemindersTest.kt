/*
 * Robolectric tests for challenge reminders. Saving a challenge with reminder days sets the next
 * exact alarm, and deleting the last one clears it. The alarm broadcast notifies only the
 * challenge due this minute and then schedules the next slot. The full-screen reminder either
 * opens the dashboard or closes and cancels its notification. Boot reschedules, and the
 * notification channels are made again after a language change. Times come from the real clock
 * through slot, rounded to the minute. They are checked against both the AlarmManager shadow and
 * the PREF_REMINDER_ALARM preference. Every activity started through kept is closed after each
 * test.
 */
package app.alrofen.reminder

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.alrofen.addChallenge
import app.alrofen.app
import app.alrofen.challenges.ChallengeDashboardFragment
import app.alrofen.click
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.prefs
import app.alrofen.receivers.ReminderReceiver
import app.alrofen.receivers.SystemBroadcastReceiver
import app.alrofen.reminders.ReminderFullScreenActivity
import app.alrofen.settings2.LanguageDialog
import app.alrofen.startApp
import app.alrofen.tapRow
import app.alrofen.texts
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNotificationManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    /**
     * These are getters rather than stored fields, so each access asks the current test's
     * application for its service and shadow.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    /** The real current time plus days days and minutes minutes, to the minute */
    private fun slot(days: Int = 0, minutes: Int = 0, hhmm: String? = null) = Calendar.getInstance().apply {
        // Days are added before minutes. When hhmm is given, the hour and minute then replace the
        // clock time, so slot(days = 1, hhmm = "0730") is tomorrow at 07:30 whatever the current
        // time. Seconds and milliseconds are zeroed so the value can equal an alarm trigger time
        // that assertAlarmAt compares to the millisecond.
        add(Calendar.DAY_OF_MONTH, days); add(Calendar.MINUTE, minutes)
        // The first two characters are the hour and the rest is the minute: "0730" gives 7 and 30.
        if (hhmm != null) { set(Calendar.HOUR_OF_DAY, hhmm.take(2).toInt()); set(Calendar.MINUTE, hhmm.drop(2).toInt()) }
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    /**
     * Produces the same four-digit form that the challenges take as reminderTime.
     */
    private fun Calendar.hhmm() = format("HHmm")
    /**
     * Locale.ENGLISH keeps the digits ASCII under any default locale. The default pattern is the
     * form assertAlarmAt expects in PREF_REMINDER_ALARM.
     */
    private fun Calendar.format(pattern: String = "yyyyMMddHHmm") = SimpleDateFormat(pattern, Locale.ENGLISH).format(time)
    /** The 7 characters, Monday first, with only that weekday on */
    private fun Calendar.onlyDay() = "0000000".replaceRange((this[Calendar.DAY_OF_WEEK] + 5) % 7, (this[Calendar.DAY_OF_WEEK] + 5) % 7 + 1, "1")

    /** The next alarm is set for at, aimed at ReminderReceiver, and PREF_REMINDER_ALARM holds the same time */
    private fun assertAlarmAt(at: Calendar) {
        // This is the earliest scheduled alarm; the !! fails the test when none is scheduled.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at.timeInMillis, alarm.triggerAtTime)
        // The alarm's PendingIntent must name ReminderReceiver explicitly as its component.
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertEquals(at.format(), prefs.getString("PREF_REMINDER_ALARM", null))
    }

    /** The alarm for the saved time at (the current minute) goes off */
    private fun fireAlarmAt(at: Calendar) {
        // commit, not apply, so the saved time is written before the receiver handles the
        // broadcast.
        prefs.edit().putString("PREF_REMINDER_ALARM", at.format()).commit()
        // An explicit intent with no action or extras, so the receiver has only the saved
        // preference to go on.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java))
        idle()
    }

    // Activities left open would be recreated by a later test's night-mode change (AppCompat keeps them).
    private val openActivities = mutableListOf<ActivityController<*>>()
    /**
     * Records the controller so closeActivities can close it, then returns the activity itself.
     */
    private fun <T : Activity> ActivityController<T>.kept() = also { openActivities += it }.get()

    /**
     * Each kept controller is closed after the test, so no activity from this test is still alive
     * when a later one changes night mode.
     */
    @After
    fun closeActivities() = openActivities.forEach { it.close() }

    @Before
    fun freshDatabaseAndPermissions() {
        // Exact alarms are allowed and the notification permission is granted before each test, so
        // neither scheduling nor posting is refused.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun savingAChallengeWithRemindersSetsTheNextAlarmAndDeletingTheLastClearsIt() {
        // This is tomorrow at 07:30 with only tomorrow's weekday switched on, so the next reminder
        // slot is exactly this value.
        val tomorrow = slot(days = 1, hhmm = "0730")
        addChallenge("Run", "🏃", reminderDays = tomorrow.onlyDay(), reminderTime = "0730")
        val activity = startApp().kept()
        // list row -> dashboard -> its menu item
        fun dashboardMenu(item: Int) {
            // Opens the first list row; the !! fails if the list has not laid out a row yet.
            activity.findViewById<RecyclerView>(R.id.challenge_list_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idle()
            // performIdentifierAction runs the toolbar menu item as a tap would.
            activity.findViewById<MaterialToolbar>(R.id.challenge_dashboard_toolbar).menu.performIdentifierAction(item, 0)
            idle()
        }
        dashboardMenu(R.id.challenge_action_edit)
        // Saving the unchanged challenge must still leave an alarm set for tomorrow at 07:30.
        activity.click(R.id.saveBtn)
        assertAlarmAt(tomorrow)

        dashboardMenu(R.id.challenge_action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idle()
        // After the delete dialog's positive button is pressed, no challenge with reminders is
        // left, so both the alarm and the saved time must be gone.
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(prefs.getString("PREF_REMINDER_ALARM", null))
    }

    @Test
    fun theAlarmNotifiesTheDueChallengeOnlyOpensItsDashboardAndSetsTheNextAlarm() {
        // Run is due at this minute and Read a minute earlier, so when the alarm fires only Run's
        // slot is the current one.
        val now = slot()
        val due = addChallenge("Run", "🏃", reminderDays = "1111111", reminderTime = now.hhmm())
        addChallenge("Read", "📚", reminderDays = "1111111", reminderTime = slot(minutes = -1).hhmm())
        startApp().kept()
        fireAlarmAt(now)

        // There is exactly one notification: Read, whose slot passed a minute ago, gets none.
        assertEquals(1, notifications.allNotifications.size)
        // The notification id is the challenge's row id converted to an Int.
        val notification = notifications.getNotification(due.toInt())!!
        assertEquals("00002000", notification.channelId)
        assertEquals("Run", notification.extras.getString(Notification.EXTRA_TITLE))
        // No full-screen intent is attached, since this test leaves PREF_NOTIFICATIONS_FULL_SCREEN
        // unset.
        assertNull(notification.fullScreenIntent)
        val open = shadowOf(notification.contentIntent).savedIntent
        // Starting the app with the notification's content intent must put that challenge's
        // dashboard in the container.
        val dashboard = startApp(intent = open).kept().supportFragmentManager.findFragmentById(R.id.container)
        assertEquals(due, (dashboard as ChallengeDashboardFragment).requireArguments().getLong("CHALLENGE_ID"))
        assertTrue("Run" in dashboard.requireView().texts())
        // the other challenge's next slot (a minute before this one's, tomorrow) is the next alarm
        assertAlarmAt(now.apply { add(Calendar.DAY_OF_MONTH, 1); add(Calendar.MINUTE, -1) })
    }

    /** From API 34, the user has allowed full-screen notifications (not allowed by default in Robolectric) */
    @Implements(NotificationManager::class)
    class FullScreenAllowed : ShadowNotificationManager() {
        /**
         * Overrides the shadow's answer, so the app sees full-screen intents as allowed under this
         * config.
         */
        @Implementation
        fun canUseFullScreenIntent() = true
    }

    @Test
    @Config(shadows = [FullScreenAllowed::class])
    fun theFullScreenReminderOpensTheDashboardOrClosesAndCancelsTheNotification() {
        // The full-screen preference and the USE_FULL_SCREEN_INTENT permission are both set before
        // the alarm, so the notification is built with a full-screen intent.
        prefs.edit().putBoolean("PREF_NOTIFICATIONS_FULL_SCREEN", true).commit()
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT)
        val now = slot()
        val id = addChallenge("Run", "🏃", reminderDays = "1111111", reminderTime = now.hhmm())
        startApp().kept()
        fireAlarmAt(now)
        // the full-screen reminder is for a locked phone
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The full-screen intent must target ReminderFullScreenActivity; the !! fails the test if
        // there is none.
        val fullScreen = shadowOf(notifications.getNotification(id.toInt())!!.fullScreenIntent).savedIntent
        assertEquals(ReminderFullScreenActivity::class.java.name, fullScreen.component!!.className)

        // Two separate activities are built from the same intent: this one checks the close
        // button, the later one checks the open button.
        val closed = Robolectric.buildActivity(ReminderFullScreenActivity::class.java, fullScreen).setup().kept()
        // The first text in the layout is the challenge's emoji.
        assertEquals("🏃", closed.findViewById<View>(R.id.main_layout).texts().first())
        closed.findViewById<View>(R.id.close_screen_button).performClick()
        // Closing finishes the activity, cancels the notification and starts nothing else.
        assertTrue(closed.isFinishing)
        assertNull(notifications.getNotification(id.toInt()))
        assertNull(shadowOf(closed).nextStartedActivity)

        val opened = Robolectric.buildActivity(ReminderFullScreenActivity::class.java, fullScreen).setup().kept()
        opened.findViewById<View>(R.id.open_challenge_button).performClick()
        val started = shadowOf(opened).nextStartedActivity
        // Opening hands over to MainActivity with the dashboard flag and the challenge id, then
        // finishes.
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("OPEN_CHALLENGE_DASHBOARD", false))
        assertEquals(id, started.getLongExtra("CHALLENGE_ID", 0))
        assertTrue(opened.isFinishing)
    }

    @Test
    fun bootReschedulesToNextWeekWhenTodaysSlotHasPassed() {
        // The reminder is on today's weekday at this very minute, so today's slot does not count
        // and the next alarm is the same minute seven days later.
        val now = slot()
        addChallenge("Run", "🏃", reminderDays = now.onlyDay(), reminderTime = now.hhmm())
        // A challenge with no reminder must not change which alarm is set.
        addChallenge("Walk", "🚶")
        startApp().kept()
        // Boot arrives through the same receiver the platform broadcasts go to.
        system(Intent.ACTION_BOOT_COMPLETED)
        assertAlarmAt(now.apply { add(Calendar.DAY_OF_MONTH, 7) })
    }

    @Test
    fun channelsAreMadeAtStartAndAgainOnALanguageChange() {
        val activity = startApp().kept()
        // The two channels are made with high and low importance when the app starts.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("00002000").importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("00009000").importance)
        // The lambda checks that both channels exist with their English names, then deletes them.
        // The next call can therefore only pass if the channels were made again.
        val channelsMadeAgain = {
            assertEquals("Challenge reminders", manager.getNotificationChannel("00002000")?.name)
            assertEquals("Timers", manager.getNotificationChannel("00009000")?.name)
            manager.deleteNotificationChannel("00002000"); manager.deleteNotificationChannel("00009000")
        }
        channelsMadeAgain()
        // the app's own language setting: list menu -> settings -> interface -> language
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        idle()
        // Settings, then Interface, then the Language picker.
        activity.tapRow("PREF_INTERFACE")
        activity.tapRow("PREF_LANGUAGE")
        // Picking item 2 in the language list must recreate both channels.
        val languages = activity.supportFragmentManager.fragments.filterIsInstance<LanguageDialog>().single()
        (languages.dialog as AlertDialog).listView.performItemClick(null, 2, 0); idle()
        channelsMadeAgain()
        // the phone's language
        system(Intent.ACTION_LOCALE_CHANGED)
        // A phone locale change must recreate them as well.
        channelsMadeAgain()
    }

    /**
     * Sends the action explicitly to SystemBroadcastReceiver and waits, which stands for the
     * platform delivering the system broadcast.
     */
    private fun system(action: String) {
        app.sendBroadcast(Intent(action).setClass(app, SystemBroadcastReceiver::class.java))
        idle()
    }
}
