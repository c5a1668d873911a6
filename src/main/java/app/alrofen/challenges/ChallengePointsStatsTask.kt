/*
 * Computes timing and points statistics for one challenge from history rows with reason 1 that are
 * not archived. doInBackground runs two aggregate queries, each setting its own fields.
 * onPostExecute reports the three values to the listener if it is still referenced. A value stays
 * 0 when its query returns no cursor or no row.
 */
package app.alrofen.challenges

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference

class ChallengePointsStatsTask(
    context: Context,
    private val challengeId: Long,
    callback: PointsStatsListener
) : AsyncTask<Unit, Any, Unit>() {

    private val appContext: Context = context.applicationContext
    /**
     * A weak reference, so a listener that has been garbage-collected is skipped instead of being
     * kept alive by the task.
     */
    private val callbackRef: WeakReference<PointsStatsListener> = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver

    private var avgSeconds = 0
    private var minSeconds = 0
    private var maxPoints = 0

    private fun loadMaxPoints() {
        val projection = arrayOf("max(history_points)")
        val where =
            "history_challenge_id = " + challengeId + " and history_reason = 1 and history_archived = 0"
        val cursor = resolver.query(MyContentProvider.HISTORY_URI, projection, where, null, null) ?: return
        if (cursor.count == 0) {
            cursor.close()
            return
        }
        cursor.moveToFirst()
        maxPoints = cursor.getInt(0)
        cursor.close()
    }

    private fun loadSecondsStats() {
        val projection = arrayOf("avg(history_seconds)", "min(history_seconds)")
        // history_seconds > 0 keeps entries without a time out of the average and minimum; the
        // max-points query has no such filter.
        val where =
            "history_challenge_id = " + challengeId + " and history_reason = 1 and history_seconds > 0 and history_archived = 0"
        val cursor = resolver.query(MyContentProvider.HISTORY_URI, projection, where, null, null) ?: return
        if (cursor.count == 0) {
            cursor.close()
            return
        }
        cursor.moveToFirst()
        // Both aggregates are read with getInt, so the average reaches the listener as a whole
        // number of seconds.
        avgSeconds = cursor.getInt(0)
        minSeconds = cursor.getInt(1)
        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadSecondsStats()
        loadMaxPoints()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onPointsStats(avgSeconds, minSeconds, maxPoints)
    }

    /** Receives the average and minimum play time and the best points. */
    interface PointsStatsListener {
        fun onPointsStats(avgSeconds: Int, minSeconds: Int, maxPoints: Int)
    }
}
