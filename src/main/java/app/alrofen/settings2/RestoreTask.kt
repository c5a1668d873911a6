/*
 * Replaces the app's database with a backup read from a content URI on a background thread, then
 * notifies observers, calls runTask and reports a result code to the starting activity.
 * onPreExecute starts a half-second timer, and a progress dialog appears only if the restore is
 * still running when it finishes. onPostExecute cancels the timer, dismisses any dialog and passes
 * the code through the activity's RestoreCallback. The activity is held weakly so a destroyed one
 * is skipped, while file and resolver work uses the application context.
 */
package app.alrofen.settings2

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import app.alrofen.database.DatabaseHelper
import app.alrofen.database.MyContentProvider
import app.alrofen.reminder.runTask
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class RestoreTask(context: Context, private val backupUri: Uri) : AsyncTask<Unit, Void, Unit>() {
    private val taskAppContext: Context = context.applicationContext
    /**
     * The cast requires the given context to be a FragmentActivity, and onPostExecuteTask later
     * casts the same activity to RestoreCallback.
     */
    private val activityRef: WeakReference<FragmentActivity> = WeakReference(context as FragmentActivity)
    /**
     * Set on the background thread in copyDatabase and read on the main thread in
     * onPostExecuteTask.
     */
    private var result = 0
    /**
     * Assigned only if the timer fires, so dismissing it before then throws, which
     * onPostExecuteTask catches.
     */
    private lateinit var progressDialog: ProgressDialog
    private val timer = createTimer()

    interface RestoreCallback {
        fun onRestoreFinished(result: Int)
    }

    private fun createTimer(): CountDownTimer {
        // Only onFinish does work: after 500 ms it shows the dialog, so a restore that ends sooner
        // shows none.
        return object : CountDownTimer(500, 501) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                try {
                    // If the activity has been collected no dialog is shown; errors from showing
                    // it on a finishing activity are swallowed.
                    val activity = activityRef.get() ?: return
                    progressDialog = ProgressDialog(activity)
                    progressDialog.setMessage(activity.getString(R.string.restoring_backup).uppercase())
                    progressDialog.show()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    private fun notifyChangeObservers() {
        taskAppContext.contentResolver.notifyChange(MyContentProvider.CHALLENGES_EXTENDED_URI, null)
        taskAppContext.contentResolver.notifyChange(MyContentProvider.HISTORY_URI, null)
    }

    private fun copyDatabase() {
        // The open database is closed before its file is replaced, and reopened at the end so
        // later users read the restored data.
        DatabaseHelper.getInstance(taskAppContext).close()

        // 0 when the backup was copied, 3 when it could not be read or written
        try {
            // A null descriptor is sent to the same failure path as a read error.
            val pfd = taskAppContext.contentResolver.openFileDescriptor(backupUri, "r")
                ?: throw Exception()
            val instream = FileInputStream(pfd.fileDescriptor)
            val databasePath = taskAppContext.getDatabasePath("alrofen.db")
            // Copied beside the database and renamed over it only once whole, so a backup that
            // fails partway leaves the database as it was.
            val copyPath = File(databasePath.path + "-restore")
            val outstream = FileOutputStream(copyPath)
            val inChannel = instream.channel
            val outChannel = outstream.channel
            // A single transferFrom copies up to the input channel's size in bytes, starting at
            // position 0 of the copy.
            outChannel.transferFrom(inChannel, 0, inChannel.size())
            inChannel.close()
            instream.close()
            outChannel.close()
            outstream.close()
            pfd.close()
            if (!copyPath.renameTo(databasePath)) throw Exception()

            // The shared-memory and write-ahead log files belong to the replaced database, so they
            // are removed to keep SQLite from applying them to the restored file.
            val shmFile = File(databasePath.path + "-shm")
            if (shmFile.exists()) shmFile.delete()
            val walFile = File(databasePath.path + "-wal")
            if (walFile.exists()) walFile.delete()
            result = 0
        } catch (e: Exception) {
            result = 3
        }

        // Reopened whether the copy succeeded or failed, so the helper is usable again in both
        // cases.
        DatabaseHelper.getInstance(taskAppContext).readableDatabase
    }

    override fun doInBackground(vararg params: Unit): Unit? {
        return doInBackgroundTask(*params)
    }

    protected fun doInBackgroundTask(vararg params: Unit): Unit? {
        copyDatabase()
        // Observers of the challenges and history URIs reload from the restored data.
        notifyChangeObservers()
        // The restored challenges bring their own reminders, so the alarms are set again.
        runTask(taskAppContext, 0)
        return null
    }

    override fun onPostExecute(result: Unit?) {
        onPostExecuteTask(result)
    }

    protected fun onPostExecuteTask(result: Unit?) {
        // Cancelling keeps a pending dialog from appearing after the restore is done.
        timer.cancel()
        try {
            // Throws if the timer never created the dialog; that case is ignored.
            progressDialog.dismiss()
        } catch (ignored: Exception) {
        }
        // If the activity is gone, the result code is dropped.
        val activity = activityRef.get() ?: return
        (activity as RestoreCallback).onRestoreFinished(this.result)
    }

    override fun onPreExecute() {
        // Runs on the main thread before doInBackground, so the 500 ms delay counts from the start
        // of the restore.
        timer.start()
    }
}
