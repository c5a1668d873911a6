/*
 * Robolectric tests for the backup settings screen. A backup to a local file must restore the
 * challenges as they were at that time, and an unreadable file must leave the data alone. The
 * Drive backup runs as a scheduled WorkManager worker that keeps the newest thirty files and can
 * restore a picked one. Choosing an account schedules the daily work, the Wi-Fi option changes its
 * network constraint, and losing the account cancels it. A free user gets the purchase prompt
 * instead of Drive. The system file picker is answered by hand, and challenge names are read back
 * through the content provider.
 */
package app.alrofen.settings

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import app.alrofen.R
import app.alrofen.addChallenge
import app.alrofen.app
import app.alrofen.database.MyContentProvider
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.prefs
import app.alrofen.startApp
import app.alrofen.tapRow
import app.alrofen.texts
import app.premium.PurchasePromptDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.common.util.concurrent.Futures
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * A Google-type account that the Drive tests add to the AccountManager shadow, so choosing an
     * account finds it.
     */
    private val account = Account("me@example.com", "com.google")
    /**
     * Backup stamps start with the date in yyyyMMdd form, so checks compare their prefix with
     * today. year is used for the formatted summaries and list labels.
     */
    private val today = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Date())
    private val year = today.take(4)

    @Before
    fun device() {
        // Robolectric's framework CredentialManager has no system service behind it and never answers;
        // without it Credential Manager uses the provider the manifest names (the stand-in), as below API 34.
        ShadowServiceManager.setServiceAvailability("credential", false)
        // The announcement flag is stored as read, so its dialog, which settings shows while the
        // flag is false, does not cover the rows.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putBoolean("PREF_SUPPORT_ANNOUNCEMENT_READ", true).commit()
    }

    /** List menu → settings → backup */
    private fun openBackup(): MainActivity {
        val activity = startApp().get()
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0); idle()
        // Opens the backup screen, which screen() then finds by the SettingsBackupFragment tag.
        activity.tapRow("PREF_BACKUP")
        return activity
    }

    private fun MainActivity.screen() = supportFragmentManager.findFragmentByTag("SettingsBackupFragment") as SettingsBackupFragment

    /**
     * The !! fails when the key is not on the backup screen.
     */
    private fun MainActivity.summary(key: String) = screen().findPreference<Preference>(key)!!.summary.toString()

    /** Have the file picker choose uri */
    private fun MainActivity.pick(action: String, uri: Uri) {
        // The last activity started for a result must be the picker with the expected action.
        // receiveResult then answers it with uri as the chosen document.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    /**
     * Reads the name of every challenge row in cursor order; use closes the cursor even when the
     * read fails.
     */
    private fun challengeNames() = app.contentResolver.query(MyContentProvider.CHALLENGES_URI, arrayOf("challenge_name"), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Drive work runs on another thread, so wait until the result reaches the main thread */
    private fun MainActivity.waitFor(what: () -> Boolean) {
        // Makes up to 500 tries 20 ms apart, about ten seconds in all. It idles the main looper
        // after each sleep so results posted from the worker thread get handled. The final assert
        // reports the screen's text on timeout.
        repeat(500) { if (what()) return; Thread.sleep(20); idle() }
        assertTrue("timed out, the screen shows " + window.decorView.texts(), what())
    }

    /**
     * Returns only an ENQUEUED run of the unique "autoBackup" work. It is null when nothing is
     * scheduled or the work was cancelled.
     */
    private fun scheduled() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("autoBackup").get()
        .singleOrNull { it.state == WorkInfo.State.ENQUEUED }

    /** As WorkManager does, build the scheduled worker with the app configuration's factory and run it once */
    private fun runScheduledBackup() {
        // The !! fails the test if no backup is scheduled.
        val work = scheduled()!!
        val factory = (app as Configuration.Provider).workManagerConfiguration.workerFactory
        // The parameters are built by hand from the scheduled work's id and tags. The executor
        // runs tasks inline, and the progress and foreground callbacks complete at once.
        val params = WorkerParameters(work.id, Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 1, 0, { it.run() },
            WorkManagerImpl.getInstance(app).workTaskExecutor, factory, { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() })
        // Creates the worker through the app's configured factory, falling back to building it by
        // class name.
        val worker = factory.createWorkerWithDefaultFallback(app, BackupWorker::class.java.name, params)!!
        assertTrue(BackupWorker::class.java.name in work.tags)
        // startWork is waited on with get, so the upload and cleanup are done when this returns.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get())
    }

    private fun chooseAccount(activity: MainActivity) {
        // The chosen account's name is what gets stored under the row's key.
        activity.tapRow("PREF_BACKUP_AUTO_ACCOUNT")
        assertEquals(account.name, prefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null))
    }

    @Test
    fun fileBackupRestoresTheChallengesOfThatTime() {
        addChallenge("Stretch")
        val activity = openBackup()
        // Before any backup, the comment row's summary ends with NEVER.
        assertTrue(activity.summary("PREF_BACKUP_COMMENT").endsWith("NEVER"))
        val file = File(app.cacheDir, "backup.db")
        activity.tapRow("PREF_BACKUP_DATABASE")
        // The backup is written to a file: URI in the cache directory, which the file check then
        // reads directly.
        activity.pick(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        assertTrue(file.length() > 0)
        // The stored backup stamp must begin with today's date.
        assertTrue(prefs.getString("PREF_BACKUP_DATABASE", "")!!.startsWith(today))
        assertTrue(activity.summary("PREF_BACKUP_COMMENT").let { it.startsWith("LAST BACKUP: ") && year in it })

        // This challenge is added after the backup, so the restore must remove it.
        addChallenge("Run")
        activity.tapRow("PREF_RESTORE_DATABASE")
        activity.pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        // Only the challenge saved in the file is left.
        assertEquals(listOf("Stretch"), challengeNames())
        assertTrue("BACKUP RESTORED" in activity.window.decorView.texts())
        // a file that can't be read: error 3, the data stays
        activity.tapRow("PREF_RESTORE_DATABASE")
        // missing.db is never created, so opening it fails.
        activity.pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(File(app.cacheDir, "missing.db")))
        assertTrue("BACKUP ERROR: 3" in activity.window.decorView.texts())
        assertEquals(listOf("Stretch"), challengeNames())
        // Two pops go back from the backup screen and then from settings to the list, which must
        // show the restored data.
        activity.supportFragmentManager.popBackStackImmediate(); activity.supportFragmentManager.popBackStackImmediate(); idle()
        val list = activity.findViewById<android.view.View>(R.id.container).texts()
        assertTrue("Stretch" in list && "Run" !in list)
    }

    @Test
    fun driveBackupUploadsKeepsThirtyAndRestoresThePickedOne() {
        shadowOf(AccountManager.get(app)).addAccount(account)
        // The premium flag is set, since a free user gets the purchase prompt instead, as the last
        // test shows.
        prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
        addChallenge("Stretch")
        val activity = openBackup()
        chooseAccount(activity)
        // 30 older backups already on Drive, from the days of January 2025
        val drive = Drive.Builder(NetHttpTransport(), GsonFactory(),
            GoogleAccountCredential.usingOAuth2(app, listOf("https://www.googleapis.com/auth/drive.appdata")).setSelectedAccount(account)).build()
        // Thirty older files go into the appDataFolder space. Their names are a timestamp plus a
        // device suffix, so sorting by name sorts by time.
        for (day in 1..30) drive.files().create(com.google.api.services.drive.model.File().setParents(listOf("appDataFolder"))
            .setName("202501%02d0900Pixel".format(day)), ByteArrayContent(null, UUID.randomUUID().toString().toByteArray())).execute()

        // One run uploads today's backup and prunes back to thirty. Today's file comes first, the
        // newest old one second, and the oldest is dropped.
        runScheduledBackup()
        // Drive lists the names in descending order, so index 0 is the newest.
        val names = drive.files().list().setOrderBy("name desc").setSpaces("appDataFolder").execute().files.map { it.name }
        assertEquals(30, names.size)
        assertTrue(names[0].startsWith(today) && names[1] == "202501300900Pixel" && "202501010900Pixel" !in names)
        // The worker also stores when the last automatic backup ran.
        assertTrue(prefs.getString("PREF_BACKUP_AUTO_LAST", "")!!.startsWith(today))

        addChallenge("Run")
        // The challenge added just before must be gone after the restore.
        activity.tapRow("PREF_BACKUP_AUTO_RESTORE")
        // The picker dialog only appears after the Drive listing returns from its worker thread.
        activity.waitFor { activity.supportFragmentManager.fragments.any { it is RestoreSelectDialog } }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<RestoreSelectDialog>().single().dialog as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // Today's item is labelled with this device's model in capitals and contains the year.
        assertTrue(items[0].endsWith("(${android.os.Build.MODEL.uppercase()})") && year in items[0])
        // An older item shows its date as an abbreviated month, day and year, followed by its
        // suffix in capitals.
        assertTrue(items[1].startsWith("JAN 30, 2025") && items[1].endsWith("(PIXEL)"))
        // Picking item 0 restores today's backup, which holds only Stretch.
        dialog.listView.performItemClick(null, 0, 0); idle()
        activity.waitFor { challengeNames() == listOf("Stretch") }
        assertTrue("BACKUP RESTORED" in activity.window.decorView.texts())
    }

    @Test
    fun accountSchedulesTheDailyBackupWifiChangesItsNetworkAndLosingTheAccountCancels() {
        shadowOf(AccountManager.get(app)).addAccount(account)
        prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
        val activity = openBackup()
        chooseAccount(activity)
        // Choosing the account schedules the daily work, which needs any network connection.
        assertEquals(NetworkType.CONNECTED, scheduled()!!.constraints.requiredNetworkType)
        activity.tapRow("PREF_BACKUP_AUTO_WIFI")
        // The Wi-Fi option changes the constraint to an unmetered network.
        assertEquals(NetworkType.UNMETERED, scheduled()!!.constraints.requiredNetworkType)

        // With no Google account left on the device, choosing again finds no credential: the account goes
        shadowOf(AccountManager.get(app)).removeAllAccounts()
        activity.tapRow("PREF_BACKUP_AUTO_ACCOUNT")
        assertNull(prefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null))
        // The scheduled backup is cancelled along with the account.
        assertNull(scheduled())
        assertEquals("NO ACCOUNT SELECTED", activity.summary("PREF_BACKUP_AUTO_ACCOUNT"))
    }

    @Test
    fun freeUserGetsThePurchasePromptForDrive() {
        shadowOf(AccountManager.get(app)).addAccount(account)
        val activity = openBackup()
        // Restoring from Drive stays disabled while no account is chosen.
        assertFalse(activity.screen().findPreference<Preference>("PREF_BACKUP_AUTO_RESTORE")!!.isEnabled)
        activity.tapRow("PREF_BACKUP_AUTO_ACCOUNT")
        // The free user sees the prompt under the PremiumFeatureDialog tag, and no account is
        // saved.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") is PurchasePromptDialog)
        assertNull(prefs.getString("PREF_BACKUP_AUTO_ACCOUNT", null))
    }
}
