/*
 * Counts the history rows with history_reason 1, then deletes the rows with history_reason 2 whose
 * history_reason_amount is greater than that count, and notifies observers of the history URI.
 * loadCompletedCount must fill completedCount before the delete selection is built.
 */
package app.history

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider

class HistoryTrimTask(context: Context)
  : AsyncTask<Unit, Void, Unit?>() {

  private val appContext = context.applicationContext
  /**
   * This stays 0 if the query returns null or no rows, in which case every reason-2 row with a
   * positive amount is deleted. For example, with 3 reason-1 rows, the reason-2 rows with amount 4
   * or more are deleted.
   */
  private var completedCount = 0
  private var contentResolver: ContentResolver = appContext.contentResolver

  override fun doInBackground(vararg args: Unit): Unit? {
    cleanUp()
    notifyHistoryChanged()
    return null
  }

  private fun cleanUp() = deleteExcessHistory()

  // Removes reason-2 entries whose amount exceeds the number of reason-1 entries.
  private fun deleteExcessHistory() {
    loadCompletedCount()
    val selection = "history_reason = 2 and " +
                    "history_reason_amount > $completedCount"
    contentResolver.delete(MyContentProvider.HISTORY_URI, selection, null)
  }

  private fun notifyHistoryChanged() =
    contentResolver.notifyChange(MyContentProvider.HISTORY_URI, null)

  private fun loadCompletedCount() {
    val projection = arrayOf("count(*)")
    val selection = "history_reason = 1"
    val cursor = contentResolver
      .query(MyContentProvider.HISTORY_URI, projection, selection, null, null)
    if (cursor == null) return
    if (cursor.count == 0) {
      cursor.close()
      return
    }
    cursor.moveToFirst()
    completedCount = cursor.getInt(0)
    cursor.close()
  }
}
