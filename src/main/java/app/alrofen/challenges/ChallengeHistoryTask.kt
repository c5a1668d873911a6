/*
 * Counts, on a background thread, the distinct days within the ten days before today on which one
 * challenge has history entries with history_reason 1, then hands that count to a listener on the
 * main thread. The count sits in resultCount between doInBackground and onPostExecute. The
 * listener is held only weakly, so if it has been collected by the time the task finishes, nothing
 * is called.
 */
package app.alrofen.challenges

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Background task that counts the distinct days within the last 10 days
 * on which a challenge has history entries with reason 1.
 */
class ChallengeHistoryTask(
    context: Context,
    private val challengeId: Long,
    callback: HistoryCountListener,
) : AsyncTask<Unit, Void?, Unit>() {
    private val appContext: Context = context.applicationContext
    private val callbackRef = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver
    private val calendar = Calendar.getInstance()
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
    private var resultCount: Int = 0

    private fun countHistoryDays() {
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        // The upper bound is today's midnight and the query uses a strict "<", so entries dated
        // today are not counted.
        val rangeEnd = dateFormat.format(calendar.time)
        calendar.add(Calendar.DAY_OF_MONTH, -10)
        val rangeStart = dateFormat.format(calendar.time)
        // The first eight characters of a yyyyMMddHHmm value are its yyyyMMdd day, so "distinct"
        // collapses several entries on one day into one row, and the cursor's row count is the
        // number of days.
        val columns = arrayOf("distinct substr(history_date,1,8)")
        val where =
            "history_challenge_id = $challengeId" +
                " and history_reason = 1" +
                " and history_date >= $rangeStart" +
                " and history_date < $rangeEnd"
        // A null cursor returns early and leaves resultCount at 0.
        val cursor = resolver.query(MyContentProvider.HISTORY_URI, columns, where, null, null) ?: return
        resultCount = cursor.count
        cursor.close()
    }

    /** Receives the count of days with recorded history. */
    fun interface HistoryCountListener {
        fun onCountLoaded(count: Int)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        countHistoryDays()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val listener = callbackRef.get() ?: return
        listener.onCountLoaded(resultCount)
    }
}
