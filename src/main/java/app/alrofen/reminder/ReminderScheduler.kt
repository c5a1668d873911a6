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
 * 全チャレンジのリマインダー設定から次に来る通知時刻を求め、正確なアラームとして設定するクラス
 *
 * 時刻は PREF_REMINDER_ALARM (yyyyMMddHHmm) に保存し、ChallengeReminder がアラーム発火時に照合する
 */
class ReminderScheduler(context: Context) {
    private val appContext = context.applicationContext

    /**
     * 次のリマインダーのアラームを設定し直す
     *
     * 有効なリマインダーが一つもなければ、アラームと保存済みの時刻を消す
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

    /** ReminderReceiver 宛ての PendingIntent (設定と取り消しで同じものを使う) */
    private fun reminderIntent(): PendingIntent {
        val intent = Intent(appContext, ReminderReceiver::class.java)
        return PendingIntent.getBroadcast(
            appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * 現在時刻より後で最も早いリマインダーの時刻を返す (なければ null)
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
     * 一つのチャレンジについて、現在時刻より後の最初の有効な曜日・時刻を返す
     *
     * reminderDays は月曜始まりの 7 文字 ('1' が有効)、reminderTime は "HHmm"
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
