/*
 * Collects up to 100 of a challenge's most recent play times (reason 1) as line-chart points.
 * loadHistory reads them newest first and reverses them while copying. onPostExecute then gives
 * the listener points and date labels in oldest-first order, or nulls when there is no history.
 */
package app.alrofen.challenges

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider
import com.github.mikephil.charting.data.Entry
import java.lang.ref.WeakReference

class TimeEvolutionChartTask(
    context: Context,
    private val challengeId: Long,
    callback: HistoryListener
) : AsyncTask<Unit, Any, Unit>() {

    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<HistoryListener> = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver
    private var entries: MutableList<Entry>? = null
    private var dates: MutableList<String>? = null

    private fun loadHistory() {
        val projection =
            arrayOf("history_date", "history_seconds")
        val where =
            "history_challenge_id = " + challengeId + " and history_reason = 1"
        val cursor = resolver.query(
            MyContentProvider.HISTORY_URI,
            projection,
            where,
            null,
            "history_date desc limit 100"
        ) ?: return
        val count = cursor.count
        if (count == 0) {
            cursor.close()
            return
        }
        entries = ArrayList()
        dates = ArrayList()
        cursor.moveToLast()
        for (i in 0 until count) {
            // Walking back from the last row, the oldest kept row gets x 0. For rows D3, D2, D1 in
            // cursor order, D1 becomes x 0 and D3 becomes x 2.
            entries!!.add(Entry(i.toFloat(), cursor.getInt(1).toFloat()))
            dates!!.add(cursor.getString(0))
            cursor.moveToPrevious()
        }
        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadHistory()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onHistory(entries, dates)
    }

    /** Receives the recent history entries, oldest first, and their dates. */
    interface HistoryListener {
        fun onHistory(entries: MutableList<Entry>?, dates: MutableList<String>?)
    }
}
