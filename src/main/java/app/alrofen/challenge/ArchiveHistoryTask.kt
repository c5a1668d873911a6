/*
 * Marks as archived every history row of one challenge whose reason is 1, on an AsyncTask
 * background thread, and then notifies observers of the extended challenges URI. The one
 * ContentValues field is filled in archiveHistory and sent in a single update call.
 */
package app.alrofen.challenge

import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider

class ArchiveHistoryTask(
    context: Context,
    private val challengeId: Long,
) : AsyncTask<Unit, Unit, Unit?>() {

    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver
    private val values = ContentValues()

    /**
     * Only CHALLENGES_EXTENDED_URI is notified here, not HISTORY_URI.
     */
    private fun notifyHistoryChanged() {
        contentResolver.notifyChange(MyContentProvider.CHALLENGES_EXTENDED_URI, null)
    }

    private fun archiveHistory() {
        values.put("history_archived", 1)
        // With challengeId 7 the clause reads "history_challenge_id = 7 and history_reason = 1",
        // so rows of that challenge with any other reason are left unarchived.
        val where =
            "history_challenge_id = " +
                challengeId + " and history_reason = 1"
        contentResolver.update(
            MyContentProvider.HISTORY_URI,
            values,
            where,
            null,
        )
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        archiveHistory()
        notifyHistoryChanged()
        return null
    }
}
