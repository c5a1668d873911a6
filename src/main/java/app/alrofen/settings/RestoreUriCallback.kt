/*
 * Forwards a downloaded backup's Uri to SettingsBackupFragment.onDriveBackupDownloaded, whether
 * the object is invoked as a function or through deliverUri.
 */
package app.alrofen.settings

import android.net.Uri

internal class RestoreUriCallback(private val callback: SettingsBackupFragment) :
    Function1<Uri, Unit> {

    override operator fun invoke(uri: Uri) {
        deliverUri(uri)
    }

    fun deliverUri(uri: Uri) {
        callback.onDriveBackupDownloaded(uri)
    }
}
