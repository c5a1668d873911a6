/*
 * Deletes one history row by _id on a background thread, notifies observers of the history URI,
 * and then calls the callback on the main thread. The callback is held weakly, so if it has
 * already been collected, the completion call is skipped.
 */
package app.history

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference

class DeleteEntryTask(
  context: Context,
  private val entryId: Long,
  callback: DeleteCallback
) : AsyncTask<Unit, Void, Unit?>() {

  private val appContext = context.applicationContext
  private val callbackRef = WeakReference(callback)
  private var contentResolver: ContentResolver = appContext.contentResolver

  override fun doInBackground(vararg args: Unit): Unit? {
    deleteEntry()
    notifyChanged()
    return null
  }

  private fun deleteEntry() {
    // For entryId 42 this builds "_id = 42", with the value written into the text and no selection
    // arguments.
    val selection = "_id = $entryId"
    contentResolver.delete(MyContentProvider.HISTORY_URI, selection, null)
  }

  private fun notifyChanged() {
    contentResolver.notifyChange(MyContentProvider.HISTORY_URI, null)
  }

  override fun onPostExecute(result: Unit?) {
    callbackRef.get()?.let { it.onEntryDeleted() }
  }

  interface DeleteCallback {
    fun onEntryDeleted()
  }
}
