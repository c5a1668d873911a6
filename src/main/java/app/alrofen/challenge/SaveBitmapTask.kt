/*
 * Saves a bitmap as a PNG in the app files directory on an AsyncTask background thread. It then
 * hands a FileProvider content URI, or null on failure, back to the host activity through
 * ShareCallback, together with the caller's fragment tag. The activity is held weakly, so the
 * callback is skipped if the activity has been collected.
 */
package app.alrofen.challenge

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.analytics.clearFilesDir
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class SaveBitmapTask(
    context: Context,
    private val bitmap: Bitmap,
    private val fragmentTag: String,
) : AsyncTask<Unit, Unit, Unit?>() {

    private val appContext = context.applicationContext
    private var savedUri: Uri? = null
    /**
     * The cast throws ClassCastException if the context passed in is not a FragmentActivity.
     */
    private val activityRef = WeakReference(context as FragmentActivity)

    private fun saveBitmapToFile() {
        var uri: Uri? = null
        try {
            // The files directory is emptied first, so each save leaves just the one alrofen.png.
            appContext.clearFilesDir()
            val imagePath = File(appContext.filesDir, "alrofen.png")
            FileOutputStream(imagePath).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream)
                stream.flush()
            }
            uri = FileProvider.getUriForFile(
                appContext,
                "app.alrofen.fileprovider",
                imagePath,
            )
        } catch (ignored: Exception) {
        }
        // uri stays null if clearing, writing or the URI lookup throws, and the callback then
        // receives that null.
        savedUri = uri
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        saveBitmapToFile()
        return null
    }

    override fun onPostExecute(result: Unit?) {
        val activity = activityRef.get() ?: return
        (activity as ShareCallback).onImageSaved(savedUri, fragmentTag)
    }

    interface ShareCallback {
        fun onImageSaved(uri: Uri?, fragmentTag: String?)
    }
}
