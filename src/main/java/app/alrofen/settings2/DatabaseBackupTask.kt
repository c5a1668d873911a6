/*
 * Copies the app's SQLite database file to a user-chosen URI on a background thread and reports
 * the outcome to the launching activity. doInBackground first forces a WAL checkpoint so the main
 * file holds the committed data, then copies the file, and records the backup timestamp only if
 * the copy succeeded. resultCode carries the outcome between the steps: 0 means success and 2
 * means the copy failed.
 */
package app.alrofen.settings2

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.alrofen.database.DatabaseHelper
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class DatabaseBackupTask(
    context: Context,
    private val backupUri: Uri,
    private val backupDateYmdHm: String
) : AsyncTask<Unit, Void, Unit>() {
    private val taskAppContext = context.applicationContext
    /**
     * The constructor context must be a FragmentActivity, and onPostExecute also casts it to
     * BackupResultListener. The weak reference lets that activity be released while the task runs.
     */
    private val activityReference: WeakReference<FragmentActivity> = WeakReference(context as FragmentActivity)
    private var resultCode = 0

    // Flushes the write-ahead log into the main database file before it is copied
    private fun checkpointWal() {
        val database = DatabaseHelper.getInstance(taskAppContext).readableDatabase
        val cursor = database.rawQuery("pragma wal_checkpoint(TRUNCATE)", null)
        // The pragma runs only when the cursor is stepped.
        cursor.moveToFirst()
        cursor.close()
    }

    private fun copyDatabase() {
        val writableDatabase = DatabaseHelper.getInstance(taskAppContext).writableDatabase
        // Android begins this transaction in exclusive mode, so writes through this helper wait
        // until the file copy ends.
        writableDatabase.beginTransaction()
        try {
            val storedDatabase = taskAppContext.getDatabasePath("alrofen.db")
            val inputStream = FileInputStream(storedDatabase)
            val pfd = taskAppContext.contentResolver
                .openFileDescriptor(backupUri, "w")
            // A null descriptor is turned into an exception so it ends with resultCode 2.
            if (pfd == null) {
                throw Exception()
            } else {
                val outputStream = FileOutputStream(pfd.fileDescriptor)
                val inputChannel = inputStream.channel
                val outputChannel = outputStream.channel
                // Copies the whole file in one channel transfer, starting at position 0 and
                // covering the input's full size.
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size())
                inputChannel.close()
                inputStream.close()
                outputChannel.close()
                outputStream.close()
                pfd.close()
                resultCode = 0
                // Marked successful only after the copy. endTransaction in finally then commits,
                // and after a failure it rolls back.
                writableDatabase.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            resultCode = 2
        } finally {
            writableDatabase.endTransaction()
        }
    }

    private fun saveBackupDate() {
        val sharedPrefs = PreferenceManager
            .getDefaultSharedPreferences(taskAppContext)
        val prefEditor = sharedPrefs.edit()
        prefEditor.putString("PREF_BACKUP_DATABASE", backupDateYmdHm)
        prefEditor.apply()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        checkpointWal()
        copyDatabase()
        if (resultCode != 0) {
            return null
        }
        saveBackupDate()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        // If the activity is gone, the result is dropped and no listener is called.
        val activity = activityReference.get() ?: return
        (activity as BackupResultListener)
            .onBackupResult(resultCode)
    }

    interface BackupResultListener {
        fun onBackupResult(code: Int)
    }
}
