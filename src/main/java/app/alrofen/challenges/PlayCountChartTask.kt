/*
 * Builds bar-chart data counting a challenge's play entries (reason 1) per month or per year.
 * doInBackground reads the grouping preference first, because the grouped SQL count depends on it.
 * onPostExecute passes the bars, their labels and the grouping to the listener. Both lists stay
 * null when no rows come back.
 */
package app.alrofen.challenges

import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import app.alrofen.database.DatabaseHelper
import com.github.mikephil.charting.data.BarEntry
import java.lang.ref.WeakReference

class PlayCountChartTask(context: Context, private val challengeId: Long, callback: PlayCountListener) :
    AsyncTask<Unit, Any, Unit>() {

    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<PlayCountListener> = WeakReference(callback)
    private var grouping = 0
    private var counts: MutableList<BarEntry>? = null
    private var labels: MutableList<String>? = null

    private fun loadCounts() {
        val db = DatabaseHelper.getInstance(appContext).readableDatabase
        val sql: String
        // Grouping 0 groups on the first six characters of history_date, the year and month in its
        // yyyyMMddHHmm form. Grouping 1 groups on the first four, the year.
        sql = when (grouping) {
            0 -> "select substr(history_date,1,6), count(*) from history where history_challenge_id = $challengeId and history_reason = 1 group by 1 order by 1"
            1 -> "select substr(history_date,1,4), count(*) from history where history_challenge_id = $challengeId and history_reason = 1 group by 1 order by 1"
            else -> ""
        }
        val cursor = db.rawQuery(sql, null)
        val count = cursor.count
        if (count == 0) {
            cursor.close()
            return
        }
        counts = ArrayList()
        labels = ArrayList()
        for (i in 0 until count) {
            cursor.moveToNext()
            // The x value is the row index, not the period, so bars stay evenly spaced with no gap
            // for empty periods. For example, rows (A, 3) and (B, 5) give bars (0, 3) and (1, 5)
            // with labels A and B.
            counts!!.add(BarEntry(i.toFloat(), cursor.getInt(1).toFloat()))
            labels!!.add(cursor.getString(0))
        }
        cursor.close()
    }

    private fun loadGrouping() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        grouping = prefs.getInt("PREF_CHART_GROUPING_PLAYS", 0)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadGrouping()
        loadCounts()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onCounts(counts, labels, grouping)
    }

    /** Receives the play counts per period and their labels. */
    interface PlayCountListener {
        fun onCounts(counts: List<BarEntry>?, labels: List<String>?, grouping: Int)
    }
}
