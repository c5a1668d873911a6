/*
 * Builds bar-chart data of total seconds played on a challenge per month or per year, counting
 * only reason 1 entries. The grouping preference is read before the query because the SQL is
 * chosen from it. It is passed on with the results so the listener knows what the labels mean.
 * Both lists stay null when the query yields no rows.
 */
package app.alrofen.challenges

import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import app.alrofen.database.DatabaseHelper
import com.github.mikephil.charting.data.BarEntry
import java.lang.ref.WeakReference

class TimePlayedChartTask(
    context: Context,
    private val challengeId: Long,
    callback: TimePlayedListener
) : AsyncTask<Unit, Any, Unit>() {

    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<TimePlayedListener> = WeakReference(callback)
    private var grouping = 0
    private var entries: MutableList<BarEntry>? = null
    private var labels: MutableList<String>? = null

    private fun loadTimeSums() {
        val db = DatabaseHelper.getInstance(appContext).readableDatabase
        val sql: String
        // Grouping 0 uses six characters of history_date, the year and month, and 1 uses four, the
        // year. Rows come back in ascending period order.
        sql = when (grouping) {
            0 -> "select substr(history_date,1,6), sum(history_seconds) from history where history_challenge_id = $challengeId and history_reason = 1 group by 1 order by 1"
            1 -> "select substr(history_date,1,4), sum(history_seconds) from history where history_challenge_id = $challengeId and history_reason = 1 group by 1 order by 1"
            else -> ""
        }
        val cursor = db.rawQuery(sql, null)
        val count = cursor.count
        if (count == 0) {
            cursor.close()
            return
        }
        entries = ArrayList()
        labels = ArrayList()
        for (i in 0 until count) {
            cursor.moveToNext()
            // Each period's sum becomes one bar at x equal to its row index, with its label at the
            // same list position. Periods with no plays are absent, not zero.
            entries!!.add(BarEntry(i.toFloat(), cursor.getInt(1).toFloat()))
            labels!!.add(cursor.getString(0))
        }
        cursor.close()
    }

    private fun loadGrouping() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        grouping = prefs.getInt("PREF_CHART_GROUPING_TIME_PLAYED", 0)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadGrouping()
        loadTimeSums()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onTimeSums(entries, labels, grouping)
    }

    /** Receives the played seconds per period and their labels. */
    interface TimePlayedListener {
        fun onTimeSums(entries: List<BarEntry>?, labels: List<String>?, grouping: Int)
    }
}
