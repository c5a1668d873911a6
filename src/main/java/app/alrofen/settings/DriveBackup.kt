/*
 * Backs up and restores the app's SQLite database, either to the hidden app data folder of a
 * Google Drive account or through the system document pickers. runAutoBackup copies the database
 * into filesDir, uploads the copy with the account saved in preferences and then trims older Drive
 * copies. A Drive restore needs two calls on the same instance: listDriveBackups builds
 * driveService, and downloadFromDrive then uses it. Results and numeric error codes go back to
 * SettingsBackupFragment. recordCurrentTime sets lastBackupTime, and every generated file name and
 * saved timestamp is formatted from that one instant.
 */
package app.alrofen.settings

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import app.alrofen.R
import app.analytics.clearFilesDir
import app.alrofen.database.DatabaseHelper
import app.alrofen.settings2.DatabaseBackupTask
import app.alrofen.settings2.RestoreTask
import app.premium.BillingManager
import com.google.api.client.json.gson.GsonFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executor
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.android.gms.tasks.Tasks

internal class DriveBackup(private val context: Context) {
    /**
     * Built by initDriveService. It stays null until runAutoBackup or listDriveBackups reaches
     * that step, and every Drive call dereferences it with !!.
     */
    private var driveService: com.google.api.services.drive.Drive? = null
    private var account: Account? = null
    /**
     * Set by copyDatabaseToFile before the copy starts. runAutoBackup uploads it only after that
     * copy reports success.
     */
    private var backupFile: File? = null
    private var executor: Executor? = null
    private var lastBackupTime: Long = 0
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Gives a fixed-width 12-digit minute stamp, used as the Drive name prefix and in saved
     * timestamps, so sorting those names as text also sorts them by time.
     */
    private val compactFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
    /**
     * Used only in buildLocalFileName, for the local copy's name and the suggested document title.
     */
    private val displayFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HHmmss", Locale.ENGLISH)

    fun scheduleAutoBackup() {
        BackupWorker.scheduleAutoBackup(context)
    }

    fun cancelAutoBackup() {
        BackupWorker.cancelAutoBackup(context)
    }

    /**
     * Each step returns early on failure, with two exceptions: the last backup time is saved only
     * after a successful upload, and pruneOldBackups runs even when the upload failed. Without
     * premium nothing happens at all, not even the time update.
     */
    fun runAutoBackup() {
        val premiumEnabled = BillingManager.isPremium(context)
        if (!premiumEnabled) {
            return
        }
        recordCurrentTime()
        if (!clearLocalCopies()) {
            return
        }
        checkpointDatabase()
        if (!copyDatabaseToFile()) {
            return
        }
        if (!loadAccount()) {
            return
        }
        initDriveService()
        if (uploadFile(backupFile!!)) {
            saveLastBackupTime()
        }
        pruneOldBackups()
    }

    private fun recordCurrentTime() {
        lastBackupTime = System.currentTimeMillis()
    }

    /**
     * Returns false if clearFilesDir throws, and callers then stop before writing anything into
     * filesDir.
     */
    private fun clearLocalCopies(): Boolean {
        var success = false
        try {
            context.clearFilesDir()
            success = true
        } catch (e: Exception) {
        }
        return success
    }

    // Flushes the WAL into the main database file before it is copied.
    private fun checkpointDatabase() {
        val database = DatabaseHelper.getInstance(context).readableDatabase
        val cursor = database.rawQuery("pragma wal_checkpoint(TRUNCATE)", null)
        // The pragma runs only when the cursor is stepped.
        cursor.moveToFirst()
        cursor.close()
    }

    /**
     * Copies the database file byte for byte into filesDir while a transaction is open on the
     * writable connection. Android's beginTransaction is exclusive, so writes through this helper
     * wait until the copy ends. Any exception leaves success false, and the transaction then ends
     * without being marked successful.
     */
    private fun copyDatabaseToFile(): Boolean {
        var success = false
        val database = DatabaseHelper.getInstance(context).writableDatabase
        database.beginTransaction()
        try {
            val databasePath = context.getDatabasePath("alrofen.db")
            val fileInputStream = FileInputStream(databasePath)
            backupFile = File(context.filesDir, buildLocalFileName())
            val fileOutputStream = FileOutputStream(backupFile)
            val channel = fileInputStream.channel
            val outputChannel = fileOutputStream.channel
            // Transfers channel.size() bytes starting at position 0, which is the whole file as
            // checkpointDatabase left it.
            outputChannel.transferFrom(channel, 0L, channel.size())
            channel.close()
            fileInputStream.close()
            outputChannel.close()
            fileOutputStream.close()
            database.setTransactionSuccessful()
            success = true
        } catch (e: Exception) {
        } finally {
            database.endTransaction()
        }
        return success
    }

    /**
     * The result is the resource string, then " (" and the displayFormat stamp, then ") (" and
     * Build.MODEL and ")". This name differs from the Drive name built by buildBackupFileName.
     */
    private fun buildLocalFileName(): String {
        calendar.timeInMillis = lastBackupTime
        val time = calendar.time
        return context.getString(R.string.settings_restore_automatic_title_2) +
            " (" + displayFormat.format(time) + ") (" + Build.MODEL + ")"
    }

    private fun loadAccount(): Boolean {
        val backupAccount = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("PREF_BACKUP_AUTO_ACCOUNT", null)
        // With no saved account, auto backup stops silently and listDriveBackups reports error 6.
        if (backupAccount == null) {
            return false
        }
        // The saved preference string becomes the name of an account of type com.google.
        this.account = Account(backupAccount, "com.google")
        return true
    }

    /**
     * Must follow a successful loadAccount, because the credential is bound to account. The
     * drive.appdata scope covers the app data folder, which is where upload, listing and pruning
     * all work.
     */
    private fun initDriveService() {
        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            Collections.singleton("https://www.googleapis.com/auth/drive.appdata")
        )
        credential.setSelectedAccount(account)
        val builder = com.google.api.services.drive.Drive
            .Builder(
                com.google.api.client.http.javanet.NetHttpTransport(),
                GsonFactory(),
                credential
            )
            .setApplicationName("Alrofen")
        this.driveService = builder.build()
    }

    /**
     * Uploads into appDataFolder under the compact-stamp name and asks only for the id field back.
     * Only IOException is caught and turned into false; any other exception propagates to the
     * caller.
     */
    private fun uploadFile(file: File): Boolean {
        val fileName: String
        var success = false
        try {
            fileName = buildBackupFileName()
            val list = ArrayList<String>()
            list.add("appDataFolder")
            val driveFile = com.google.api.services.drive.model.File()
                .setParents(list)
                .setMimeType("application/x-sqlite3")
                .setName(fileName)
            val fileContent = com.google.api.client.http.FileContent("application/x-sqlite3", file)
            if (driveService!!.files().create(driveFile, fileContent).setFields("id").execute() != null) {
                success = true
            }
        } catch (e: IOException) {
        }
        return success
    }

    /**
     * The compact stamp is followed directly by Build.MODEL with no separator. Because the stamp
     * leads the name, "name desc" order lists the newest backups first.
     */
    private fun buildBackupFileName(): String {
        calendar.timeInMillis = lastBackupTime
        val time = calendar.time
        return compactFormat.format(time) + Build.MODEL
    }

    /**
     * Stores only the compact stamp, without the model, under PREF_BACKUP_AUTO_LAST.
     */
    private fun saveLastBackupTime() {
        calendar.timeInMillis = lastBackupTime
        val time = calendar.time
        val format = compactFormat.format(time)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("PREF_BACKUP_AUTO_LAST", format).apply()
    }

    // Keeps the newest backups on Drive and deletes the older ones.
    private fun pruneOldBackups() {
        try {
            // Listing by "name desc" puts the newest stamped names first, so every entry from
            // BACKUP_RETENTION_COUNT onward is older. Any exception stops pruning silently and
            // leaves the remaining files in place.
            val fileList = driveService!!.files().list().setOrderBy("name desc").setSpaces("appDataFolder").execute()
            if (fileList != null && !fileList.isEmpty()) {
                val files = fileList.files
                val size = files.size
                var index = 0
                while (index < size) {
                    // For example, with 35 files, indices 30 to 34 are deleted and the first 30
                    // are kept.
                    if (index >= BACKUP_RETENTION_COUNT) {
                        val id = files[index].id
                        driveService!!.files().delete(id).execute()
                    }
                    index++
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Downloads the Drive file whose id is fileId and hands its content Uri to
     * onDriveBackupDownloaded. driveService must already have been built by listDriveBackups on this
     * instance. Otherwise the task fails and error 8 is reported.
     */
    fun downloadFromDrive(callback: SettingsBackupFragment, fileId: String?) {
        // filesDir is cleared before the download writes into it. If clearing fails, error 1 is
        // reported and no task is started.
        val success = clearLocalCopies()
        if (!success) {
            callback.onDriveRestoreError(1)
            return
        }
        val asyncTask = downloadAsync(fileId)
        val uriCallback = RestoreUriCallback(callback)
        // Task listeners added without an executor run on the main thread, so the fragment
        // callbacks are invoked there.
        asyncTask.addOnSuccessListener { uri ->
            uriCallback.deliverUri(uri)
        }.addOnFailureListener { error ->
            callback.onDriveRestoreError(8)
        }
    }

    /**
     * A null Uri does nothing; otherwise RestoreTask is started with that Uri.
     */
    fun restoreBackup(uri: Uri?) {
        if (uri == null) return
        RestoreTask(context, uri).execute()
    }

    /**
     * Opens the system picker for any file type. Returns 0 once the picker is launched and 5 if
     * launching throws.
     */
    fun launchOpenDocument(launcher: androidx.activity.result.ActivityResultLauncher<Intent>): Int {
        var resultVal: Int
        try {
            val intent = Intent("android.intent.action.OPEN_DOCUMENT")
            intent.addCategory("android.intent.category.OPENABLE")
            intent.type = "*/*"
            launcher.launch(intent)
            resultVal = 0
        } catch (e: Exception) {
            resultVal = 5
        }
        return resultVal
    }

    /**
     * Returns 0 once the picker is launched and 4 if launching throws.
     */
    fun launchCreateDocument(launcher: androidx.activity.result.ActivityResultLauncher<Intent>): Int {
        var resultVal: Int
        // Sets the instant used for the suggested title and later for saveBackup's timestamp.
        // That call depends on this one having run first on the same instance.
        recordCurrentTime()
        try {
            val intent = Intent("android.intent.action.CREATE_DOCUMENT")
            intent.addCategory("android.intent.category.OPENABLE")
            intent.type = "application/x-sqlite3"
            intent.putExtra("android.intent.extra.TITLE", buildLocalFileName())
            launcher.launch(intent)
            resultVal = 0
        } catch (e: Exception) {
            resultVal = 4
        }
        return resultVal
    }

    /**
     * Passes DatabaseBackupTask the stamp that launchCreateDocument recorded. A null Uri does
     * nothing.
     */
    fun saveBackup(uri: Uri?) {
        if (uri == null) return
        DatabaseBackupTask(context, uri, formatRecordedTime()).execute()
    }

    /**
     * Produces the same compact stamp as the Drive name prefix, without the model.
     */
    private fun formatRecordedTime(): String {
        calendar.timeInMillis = lastBackupTime
        val time = calendar.time
        return compactFormat.format(time)
    }

    /**
     * Reports error 6 when no account is saved and error 7 when the listing task fails. On
     * success, the list goes to showDriveBackupList with the newest names first. The driveService
     * built here is the one downloadFromDrive uses later.
     */
    fun listDriveBackups(callback: SettingsBackupFragment) {
        if (!loadAccount()) {
            callback.onRestoreError(6)
            return
        }
        initDriveService()
        val asyncTask = listBackupsAsync()
        val listCallback = RestoreListCallback(callback)
        asyncTask.addOnSuccessListener { fileList ->
            listCallback.deliverList(fileList)
        }.addOnFailureListener { error ->
            callback.onRestoreError(7)
        }
    }

    /**
     * Created lazily on first use and then reused, so list and download tasks run one at a time,
     * in submission order, on a single background thread.
     */
    private fun getExecutor(): Executor {
        if (executor == null) {
            executor = java.util.concurrent.Executors.newSingleThreadExecutor()
        }
        return executor!!
    }

    private fun listBackupsAsync(): com.google.android.gms.tasks.Task<com.google.api.services.drive.model.FileList> {
        return Tasks.call(getExecutor()) {
            driveService!!.files().list()
                .setOrderBy("name desc")
                .setSpaces("appDataFolder")
                .execute()
        }
    }

    /**
     * Makes two requests: the first reads metadata to get the file name, and the second downloads
     * the content into a file of that name in filesDir. The stream is closed even if the download
     * throws. Any exception fails the Task, which downloadFromDrive reports as error 8.
     */
    private fun downloadAsync(fileId: String?): com.google.android.gms.tasks.Task<Uri> {
        return Tasks.call(getExecutor()) {
            val metadata = driveService!!.files().get(fileId).execute()
            val tempFile = File(context.filesDir, metadata.name)
            FileOutputStream(tempFile).use { stream ->
                driveService!!.files().get(fileId).executeMediaAndDownloadTo(stream)
            }
            // getUriForFile throws if filesDir is not among the provider's configured paths, and
            // that also fails the Task.
            FileProvider.getUriForFile(context, "app.alrofen.fileprovider", tempFile)
        }
    }

    companion object {
        /**
         * The number of newest Drive backups that pruneOldBackups leaves in place.
         */
        private const val BACKUP_RETENTION_COUNT = 30
    }
}
