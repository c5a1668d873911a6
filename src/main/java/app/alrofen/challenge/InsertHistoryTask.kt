/*
 * Writes one history row built from a HistoryEntry through the content resolver on an AsyncTask
 * background thread, then notifies observers of both the history URI and the extended challenges
 * URI. Each HistoryEntry field is copied into a ContentValues column before the single insert.
 */
package app.alrofen.challenge

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.history.HistoryEntry
import app.alrofen.database.MyContentProvider

class InsertHistoryTask(
    context: Context,
    private val historyObject: HistoryEntry,
) : AsyncTask<Unit, Unit, Unit?>() {

    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver
    private val values = ContentValues()

    private fun notifyChanged() {
        // Both URIs are notified after the insert, unlike the archive task, which notifies only
        // the extended challenges URI.
        contentResolver.notifyChange(MyContentProvider.HISTORY_URI, null)
        contentResolver.notifyChange(MyContentProvider.CHALLENGES_EXTENDED_URI, null)
    }

    private fun insertHistory() {
        values.put("history_date", historyObject.date)
        values.put("history_reason", historyObject.reason)
        values.put("history_reason_amount", historyObject.reasonAmount)
        values.put("history_challenge_id", historyObject.challengeId)

        // A null or empty name is stored as SQL NULL rather than an empty string, and the icon
        // below is handled the same way.
        if (historyObject.challengeName.isNullOrEmpty()) {
            values.putNull("history_challenge_name")
        } else {
            values.put("history_challenge_name", historyObject.challengeName)
        }

        if (historyObject.challengeIcon.isNullOrEmpty()) {
            values.putNull("history_challenge_icon")
        } else {
            values.put("history_challenge_icon", historyObject.challengeIcon)
        }

        values.put("history_seconds", historyObject.seconds)
        values.put("history_points", historyObject.points)
        values.put("history_archived", historyObject.archived)
        contentResolver.insert(MyContentProvider.HISTORY_URI, values)
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        insertHistory()
        notifyChanged()
        return null
    }
}
