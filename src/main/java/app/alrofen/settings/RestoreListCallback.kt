/*
 * Forwards a Drive file listing to SettingsBackupFragment.showDriveBackupList, whether the object
 * is invoked as a function or through deliverList.
 */
package app.alrofen.settings

import com.google.api.services.drive.model.FileList

internal class RestoreListCallback(private val callback: SettingsBackupFragment) :
    Function1<FileList, Unit> {

    override fun invoke(fileList: FileList) {
        deliverList(fileList)
    }

    fun deliverList(fileList: FileList) {
        callback.showDriveBackupList(fileList)
    }
}
