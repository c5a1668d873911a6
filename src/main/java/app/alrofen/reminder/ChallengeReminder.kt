/*
 * Posts a challenge's reminder notification once the stored reminder alarm time has come.
 * checkReminders drives each run: init sets the fields and fixes "now" and this week's Monday
 * start. loadReminderAlarm keeps the alarm only if it is not after now. loadChallenges then walks
 * the challenge rows that have reminder days and a reminder time. For each enabled weekday,
 * checkDay builds that weekday's slot this week and next week and compares its minute-level text
 * with the stored alarm text; a match posts the notification. Every exit ends with runTask 0.
 */
package app.alrofen.reminder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.analytics.canPostNotifications
import app.analytics.canUseFullScreenIntent
import app.analytics.parseDate
import app.analytics.parseIntSafe
import app.alrofen.R
import app.alrofen.challenge.Challenge
import app.alrofen.database.MyContentProvider
import app.alrofen.main.MainActivity
import app.alrofen.reminders.ReminderFullScreenActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.FRIDAY
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SATURDAY
import java.util.Calendar.SECOND
import java.util.Calendar.SUNDAY
import java.util.Calendar.THURSDAY
import java.util.Calendar.TUESDAY
import java.util.Calendar.WEDNESDAY
import java.util.Date
import java.util.Locale

/**
 * Every lateinit field is set only in init, which checkReminders calls first, so no other member
 * may run before it.
 */
internal class ChallengeReminder(private val context: Context) {

	// Components.
	private lateinit var contentResolver: ContentResolver
	private lateinit var notificationManager: NotificationManager
	private lateinit var sharedPrefs: SharedPreferences

	// Reminder alarm.
	private var reminderAlarm: Date? = null
	/**
	 * Matching is done on this raw yyyyMMddHHmm text rather than on the Date, so slots are
	 * compared to the minute.
	 */
	private var reminderAlarmText: String? = null

	// Time.
	private lateinit var calendar: Calendar
	private lateinit var dateNow: Date
	private lateinit var dateWeekStart: Date
	/**
	 * The fixed locale keeps the formatted text independent of the device locale, so it can be
	 * compared with the stored text.
	 */
	private lateinit var formatYmdHm: SimpleDateFormat

	// Challenge.
	private lateinit var challengeObject: Challenge

	/**
	 * reminderTime is read as HHmm, so "0730" gives hours 7 and minutes 30. Each enabled flag
	 * calls checkDay with offset 0 for Monday through 6 for Sunday.
	 */
	private fun checkChallengeDays() {

		val hours = parseIntSafe(challengeObject.reminderTime!!.substring(0, 2))
		val minutes = parseIntSafe(challengeObject.reminderTime!!.substring(2))

		if (isDay0Enabled) checkDay(0, hours, minutes)
		if (isDay1Enabled) checkDay(1, hours, minutes)
		if (isDay2Enabled) checkDay(2, hours, minutes)
		if (isDay3Enabled) checkDay(3, hours, minutes)
		if (isDay4Enabled) checkDay(4, hours, minutes)
		if (isDay5Enabled) checkDay(5, hours, minutes)
		if (isDay6Enabled) checkDay(6, hours, minutes)
	}

	/**
	 * Seconds stay 0 because they come from dateWeekStart. Example: with a 7:30 reminder time,
	 * addDays 2 gives Wednesday 07:30 of this week. If that text differs from the alarm text, the
	 * same slot seven days later is tried, so at most one notification is posted per call.
	 */
	private fun checkDay(addDays: Int, hours: Int, minutes: Int) {

		calendar.time = dateWeekStart
		calendar.add(DAY_OF_MONTH, addDays)
		calendar.set(HOUR_OF_DAY, hours)
		calendar.set(MINUTE, minutes)
		val scheduledDate = calendar.time
		val scheduleDateText = formatYmdHm.format(scheduledDate)

		if (scheduleDateText == reminderAlarmText) {
			showNotification()
			return
		}

		// Check schedule date next week.
		calendar.add(DAY_OF_MONTH, 7)
		val scheduledDateNextWeek = calendar.time
		val scheduleDateTextNextWeek = formatYmdHm.format(scheduledDateNextWeek)

		if (scheduleDateTextNextWeek == reminderAlarmText) {
			showNotification()
		}
	}

	/**
	 * reminderDays needs at least seven characters; '1' at index i enables weekday i, Monday
	 * first.
	 */
	private val isDay0Enabled: Boolean
		get() = challengeObject.reminderDays!![0] == '1'
	private val isDay1Enabled: Boolean
		get() = challengeObject.reminderDays!![1] == '1'
	private val isDay2Enabled: Boolean
		get() = challengeObject.reminderDays!![2] == '1'
	private val isDay3Enabled: Boolean
		get() = challengeObject.reminderDays!![3] == '1'
	private val isDay4Enabled: Boolean
		get() = challengeObject.reminderDays!![4] == '1'
	private val isDay5Enabled: Boolean
		get() = challengeObject.reminderDays!![5] == '1'
	private val isDay6Enabled: Boolean
		get() = challengeObject.reminderDays!![6] == '1'

	/**
	 * From API 34 the system's own full-screen check must pass as well.
	 */
	private fun canShowFullScreen(): Boolean {
		return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			canUseFullScreenIntent(context)
		} else {
			(canUseFullScreenIntent(context) && notificationManager.canUseFullScreenIntent())
		}
	}

	private val isFullScreenPreferred: Boolean
		get() = sharedPrefs.getBoolean("PREF_NOTIFICATIONS_FULL_SCREEN", false)

	/**
	 * An alarm exactly at dateNow counts as not in the future and is kept.
	 */
	private val isAlarmInFuture: Boolean
		get() = reminderAlarm!! > dateNow
	private val challengeName: String
		get() = challengeObject.name!!
	private val contentText: String
		get() {
			val text = context.resources.getString(R.string.msg_time_to_do)
			return String.format(text, challengeObject.name)
		}
	/**
	 * Draws the icon text at 90% of the platform's large-icon size, so a size of 64 gives 57.6.
	 * Ascent is negative, so subtracting half of descent plus ascent moves the baseline down and
	 * centres the glyph vertically.
	 */
	private val largeIcon: Bitmap
		get() {
			val bitmapSize = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
			val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bitmap)

			val paint = Paint()
			paint.textSize = bitmapSize * 90.0F / 100.0F
			paint.textAlign = Paint.Align.CENTER

			// Center text.
			val x = canvas.width / 2
			val y = (canvas.height / 2 - ((paint.descent() + paint.ascent()) / 2)).toInt()
			canvas.drawText(challengeObject.icon!!, x.toFloat(), y.toFloat(), paint)
			return bitmap
		}

	/**
	 * The request code is the challenge id, so each challenge keeps its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT refreshes its extras.
	 */
	private val contentIntent: PendingIntent
		get() {
			val contentIntent = Intent(context, MainActivity::class.java)
			contentIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
			contentIntent.putExtra("OPEN_CHALLENGE_DASHBOARD", true)
			contentIntent.putExtra("CHALLENGE_ID", challengeObject.id)
			contentIntent.putExtra("CHALLENGE_NAME", challengeObject.name)
			contentIntent.putExtra("CHALLENGE_ICON", challengeObject.icon)
			return PendingIntent.getActivity(
				context, challengeObject.id.toInt(), contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
		}

	private val fullScreenIntent: PendingIntent
		get() {
			val fullScreenIntent = Intent(context, ReminderFullScreenActivity::class.java)
			fullScreenIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
			fullScreenIntent.putExtra("CHALLENGE_ID", challengeObject.id)
			fullScreenIntent.putExtra("CHALLENGE_NAME", challengeObject.name)
			fullScreenIntent.putExtra("CHALLENGE_ICON", challengeObject.icon)
			return PendingIntent.getActivity(
				context, challengeObject.id.toInt(), fullScreenIntent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
		}

	/**
	 * Monday needs no branch, and Sunday goes back six days, so the week runs Monday to Sunday.
	 * This overwrites the shared calendar's time.
	 */
	private val currentWeekStart: Date
		get() {
			/* Rewind the date to the first day of the week at 0:00.
			   With this algorithm we can check scheduled dates for current and next week. */
			calendar.time = dateNow
			val today = calendar[DAY_OF_WEEK]
			when (today) {
				SUNDAY -> calendar.add(DAY_OF_MONTH, -6)
				TUESDAY -> calendar.add(DAY_OF_MONTH, -1)
				WEDNESDAY -> calendar.add(DAY_OF_MONTH, -2)
				THURSDAY -> calendar.add(DAY_OF_MONTH, -3)
				FRIDAY -> calendar.add(DAY_OF_MONTH, -4)
				SATURDAY -> calendar.add(DAY_OF_MONTH, -5)
			}

			calendar[HOUR_OF_DAY] = 0
			calendar[MINUTE] = 0
			calendar[SECOND] = 0
			calendar[MILLISECOND] = 0
			return calendar.time
		}

	/**
	 * dateNow must be set before currentWeekStart, which reads it.
	 */
	private fun init() {
		notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
		calendar = Calendar.getInstance()
		dateNow = calendar.time
		dateWeekStart = currentWeekStart
		formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
		contentResolver = context.contentResolver
		challengeObject = Challenge()
	}

	private fun loadChallenges() {

		// Query challenges.
		val uri = MyContentProvider.CHALLENGES_URI
		val projection = arrayOf(
			"_id",
			"challenge_name",
			"challenge_icon",
			"challenge_reminder_days",
			"challenge_reminder_time"
		)
		// Rows without both reminder fields are skipped, which checkChallengeDays relies on for
		// its !! reads.
		val where = "challenge_reminder_days is not null" +
				" and challenge_reminder_time is not null"
		val cursor = contentResolver.query(uri, projection, where, null, null) ?: return

		// Loop through challenges.
		val count = cursor.count
		for (i in 0 until count) {
			cursor.moveToNext()
			challengeObject.id = cursor.getLong(0)
			challengeObject.name = cursor.getString(1)
			challengeObject.icon = cursor.getString(2)
			challengeObject.reminderDays = cursor.getString(3)
			challengeObject.reminderTime = cursor.getString(4)
			checkChallengeDays()
		}
		cursor.close()
	}

	/**
	 * reminderAlarm ends up null if the preference is missing or unparsable, or if the alarm is
	 * still ahead.
	 */
	private fun loadReminderAlarm() {
		reminderAlarmText = sharedPrefs.getString("PREF_REMINDER_ALARM", null)

		// Parse date.
		reminderAlarm = parseDate(reminderAlarmText, formatYmdHm)
		if (reminderAlarm == null) {
			return
		}

		// Drop an alarm that is not due yet.
		if (isAlarmInFuture) {
			reminderAlarm = null
		}
	}

	fun checkReminders() {
		init()

		// Quick exit if we cannot notify.
		if (!canNotify()) {
			runTask(context, 0)
			return
		}

		loadReminderAlarm()

		// Quick exit if we have no reminders.
		if (reminderAlarm == null) {
			runTask(context, 0)
			return
		}

		loadChallenges()
		runTask(context, 0)
	}

	private fun canNotify(): Boolean {
		return notificationManager.areNotificationsEnabled() && canPostNotifications(context)
	}

	/**
	 * Channel "00002000" is the one createChallengeChannel makes. Using the challenge id as the
	 * notification id means a newer reminder replaces the older one for the same challenge.
	 */
	private fun showNotification() {
		val builder = NotificationCompat.Builder(context, "00002000")
		builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
		builder.setSmallIcon(R.drawable.ic_helper)
		builder.setLargeIcon(largeIcon)
		builder.setContentTitle(challengeName)
		builder.setContentText(contentText)
		builder.setAutoCancel(true)
		builder.setPriority(NotificationCompat.PRIORITY_LOW)
		builder.setContentIntent(contentIntent)

		// Set full screen intent.
		if (isFullScreenPreferred && canShowFullScreen()) {
			builder.setFullScreenIntent(fullScreenIntent, true)
		}

		val notification = builder.build()
		notificationManager.notify(challengeObject.id.toInt(), notification)
	}
}
