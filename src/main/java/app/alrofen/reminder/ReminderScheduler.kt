package app.alrofen.reminder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import app.analytics.parseIntSafe
import app.alrofen.database.MyContentProvider
import app.alrofen.receivers.ReminderReceiver
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Finds the next reminder time among all challenges and sets it as an exact alarm.
 *
 * The time is stored in PREF_REMINDER_ALARM (yyyyMMddHHmm); ChallengeReminder matches it
 * when the alarm fires.
 */
class ReminderScheduler(context: Context) {
	private val appContext = context.applicationContext

	/**
	 * Sets the alarm for the next reminder again.
	 *
	 * With no reminder enabled, the alarm and the stored time are cleared.
	 */
	fun reschedule() {
		val nextAlarm = findNextAlarm()
		val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext)
		val pendingIntent = reminderIntent()

		if (nextAlarm == null) {
			sharedPrefs.edit().remove(PREF_REMINDER_ALARM).apply()
			cancelAlarm(appContext, pendingIntent)
			return
		}

		// Same text form and locale as ChallengeReminder.formatYmdHm, so the fired alarm matches
		// the challenge slots it formats.
		val formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
		sharedPrefs.edit().putString(PREF_REMINDER_ALARM, formatYmdHm.format(nextAlarm)).apply()
		scheduleExactAlarm(appContext, nextAlarm.time, pendingIntent)
	}

	/** The PendingIntent to ReminderReceiver (the same one sets and cancels). */
	private fun reminderIntent(): PendingIntent {
		val intent = Intent(appContext, ReminderReceiver::class.java)
		return PendingIntent.getBroadcast(
			appContext, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
		)
	}

	/**
	 * Returns the earliest reminder time after now (null if none).
	 */
	private fun findNextAlarm(): Date? {
		val now = Calendar.getInstance()
		val projection = arrayOf("challenge_reminder_days", "challenge_reminder_time")
		val where = "challenge_reminder_days is not null" +
				" and challenge_reminder_time is not null"
		val cursor = appContext.contentResolver.query(
			MyContentProvider.CHALLENGES_URI, projection, where, null, null
		) ?: return null

		var earliest: Date? = null
		while (cursor.moveToNext()) {
			val slot = nextSlot(now, cursor.getString(0), cursor.getString(1)) ?: continue
			if (earliest == null || slot.before(earliest)) {
				earliest = slot
			}
		}
		cursor.close()
		return earliest
	}

	/**
	 * Returns one challenge's first enabled day and time after now.
	 *
	 * reminderDays is 7 characters from Monday ('1' enabled), reminderTime is "HHmm".
	 */
	private fun nextSlot(now: Calendar, reminderDays: String, reminderTime: String): Date? {
		if (reminderDays.length < 7 || reminderTime.length != 4) return null
		val hours = parseIntSafe(reminderTime.substring(0, 2))
		val minutes = parseIntSafe(reminderTime.substring(2))

		val calendar = Calendar.getInstance()
		// Today and the next seven days cover every weekday, including today's weekday next week
		// when today's time has already passed.
		for (addDays in 0..7) {
			calendar.timeInMillis = now.timeInMillis
			calendar.add(Calendar.DAY_OF_MONTH, addDays)
			calendar.set(Calendar.HOUR_OF_DAY, hours)
			calendar.set(Calendar.MINUTE, minutes)
			calendar.set(Calendar.SECOND, 0)
			calendar.set(Calendar.MILLISECOND, 0)
			// Calendar counts Sunday as 1 and Monday as 2; the stored days start on Monday.
			val dayIndex = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
			if (reminderDays[dayIndex] == '1' && calendar.after(now)) {
				return calendar.time
			}
		}
		return null
	}

	companion object {
		private const val PREF_REMINDER_ALARM = "PREF_REMINDER_ALARM"
	}
}
