/*
 * Deletes, on a background thread, every history row whose history_reason is not 0, then notifies
 * observers of the history URI so they can reload; rows with reason 0 are kept.
 */
package app.history

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider

class ClearHistoryTask(context: Context)
  : AsyncTask<Unit, Void, Unit?>() {

  private val appContext = context.applicationContext
  private var contentResolver: ContentResolver = appContext.contentResolver

  override fun doInBackground(vararg args: Unit): Unit? {
    deleteAllHistory()
    // The notification comes after the delete so observers read the table only once the rows are
    // gone.
    notifyChanged()
    return null
  }

  private fun deleteAllHistory() {
    val selection = "history_reason <> 0"
    contentResolver.delete(MyContentProvider.HISTORY_URI, selection, null)
  }

  private fun notifyChanged() =
    contentResolver.notifyChange(MyContentProvider.HISTORY_URI, null)
}
