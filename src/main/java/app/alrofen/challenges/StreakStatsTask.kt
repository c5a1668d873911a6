package app.alrofen.challenges

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider
import app.analytics.daysBetween
import app.analytics.parseDate
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Aggregates streak-style statistics for a challenge: total playtime,
 * play count, the longest run of consecutive play days ("best streak"),
 * and the run including today/yesterday if any ("current streak").
 *
 * A streak is a run of consecutive calendar days on which the user
 * logged at least one play (history_reason = 1) entry. Because the history
 * table stores a yyyyMMddHHmm timestamp, only the date portion matters.
 */
class StreakStatsTask(
    context: Context,
    private val challengeId: Long,
    callback: StreakListener
) : AsyncTask<Unit, Any, Unit>() {

    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<StreakListener> = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver

    private var totalSeconds = 0
    private var totalCount = 0
    private var bestStreak = 0
    private var currentStreak = 0

    /** Reused for parsing play-date strings and for day arithmetic. */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Matches the yyyyMMddHHmm form of history_date. A fixed locale keeps parsing independent of
     * the device language.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)

    private fun loadTotals() {
        val projection = arrayOf("count(*)", "sum(history_seconds)")
        val where =
            "history_challenge_id = " + challengeId + " and history_reason = 1"
        val cursor = resolver.query(MyContentProvider.HISTORY_URI, projection, where, null, null) ?: return
        if (cursor.count == 0) {
            cursor.close()
            return
        }
        cursor.moveToFirst()
        totalCount = cursor.getInt(0)
        totalSeconds = cursor.getInt(1)
        cursor.close()
    }

    private fun loadDays() {
        // distinct applies to the full timestamp, so one day can still appear on several rows.
        val projection = arrayOf("distinct history_date")
        val where =
            "history_challenge_id = " + challengeId + " and history_reason = 1"
        val cursor = resolver.query(
            MyContentProvider.HISTORY_URI, projection, where, null,
            "history_date"
        ) ?: return
        val count = cursor.count
        if (count == 0) {
            cursor.close()
            return
        }
        // Best streak runs first. Both walks reuse the shared calendar and the same cursor, and
        // each repositions the cursor before reading.
        computeBestStreak(cursor, count)
        computeCurrentStreak(cursor, count)
        cursor.close()
    }

    /**
     * The cursor is now sorted chronologically ascending (oldest first).
     * Walk forward, tracking the longest run of consecutive-day entries.
     */
    private fun computeBestStreak(cursor: Cursor, count: Int) {
        // A single play day is a streak of one, so no parsing is needed.
        if (count == 1) {
            bestStreak = 1
            return
        }
        var streak = 1
        cursor.moveToFirst()
        addDay(cursor.getString(0))
        // Copied out before moving on, because addDay overwrites the shared calendar.
        var lastDate = calendar.timeInMillis
        while (cursor.moveToNext()) {
            addDay(cursor.getString(0))
            // Exactly one day apart extends the run. A second play on the same day (0 days) leaves
            // it as it is; any other gap closes the run and starts a new one of length one.
            if (daysBetween(lastDate, calendar.timeInMillis) == 1) {
                streak += 1
            } else if (daysBetween(lastDate, calendar.timeInMillis) != 0) {
                if (streak > bestStreak) {
                    bestStreak = streak
                }
                streak = 1
            }
            lastDate = calendar.timeInMillis
        }
        // The final run is never closed inside the loop, so it is compared here.
        if (streak > bestStreak) {
            bestStreak = streak
        }
    }

    /**
     * Walk the cursor newest-first; count consecutive days starting from
     * today or yesterday. If neither day is present, the current streak
     * is zero ("reset") even though a best streak still exists.
     */
    private fun computeCurrentStreak(cursor: Cursor, count: Int) {
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Midnight today is captured before addDay reuses the calendar for play dates.
        val today = calendar.timeInMillis

        // Cursor is ascending; we want the most recent date first.
        cursor.moveToLast()
        addDay(cursor.getString(0))
        var lastDate = calendar.timeInMillis
        // If the last play day is more than one day before today, currentStreak stays 0. A
        // distance of 0 (today) or 1 (yesterday) continues.
        if (daysBetween(lastDate, today) > 1) return

        if (count == 1) {
            currentStreak = 1
            return
        }
        currentStreak = 1
        lastDate = calendar.timeInMillis
        while (cursor.moveToPrevious()) {
            addDay(cursor.getString(0))
            val dist = daysBetween(calendar.timeInMillis, lastDate)
            if (dist == 1) {
                currentStreak += 1
                lastDate = calendar.timeInMillis
            }
        }
    }

    /**
     * Truncates to midnight so daysBetween compares calendar days rather than times. On an
     * unparsable string, the calendar keeps its previous value.
     */
    private fun addDay(playDate: String) {
        val date = parseDate(playDate, dateFormat) ?: return
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadTotals()
        loadDays()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onStats(totalSeconds, totalCount, bestStreak, currentStreak)
    }

    interface StreakListener {
        fun onStats(totalSeconds: Int, totalCount: Int, bestStreak: Int, currentStreak: Int)
    }
}
