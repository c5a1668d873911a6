package app.alrofen.settings

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodic worker that runs the automatic backup once every 24 hours. */
class BackupWorker(
    private val appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    override fun doWork(): ListenableWorker.Result {
        return try {
            // Any exception becomes failure rather than retry, so no backoff run is made. The
            // periodic schedule itself stays in place.
            DriveBackup(appContext).runAutoBackup()
            ListenableWorker.Result.success()
        } catch (e: Exception) {
            ListenableWorker.Result.failure()
        }
    }

    companion object {
        private const val WORK_NAME = "autoBackup"

        /** Schedules the daily backup, keeping an already scheduled one (KEEP). */
        fun scheduleAutoBackup(context: Context) =
            enqueue(context, ExistingPeriodicWorkPolicy.KEEP)

        /** Re-schedules the daily backup with the current constraints, replacing the existing one. */
        fun rescheduleAutoBackup(context: Context) =
            enqueue(context, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)

        private fun enqueue(context: Context, policy: ExistingPeriodicWorkPolicy) {
            val cs = Constraints.Builder()
                .setRequiredNetworkType(if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_BACKUP_AUTO_WIFI", false)) {
                    NetworkType.UNMETERED          // WiFi only
                } else {
                    NetworkType.CONNECTED          // any connection
                })
                .setRequiresBatteryNotLow(true)
                .build()
            // The work repeats every 24 hours; the first run waits one hour after scheduling.
            val req = PeriodicWorkRequest.Builder(BackupWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(cs)
                .setInitialDelay(1, TimeUnit.HOURS)
                .build()
            // WORK_NAME makes the work unique, so enqueueing twice keeps a single schedule.
            // cancelAutoBackup uses the same name.
            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, policy, req)
        }

        /** Cancels the daily backup. */
        fun cancelAutoBackup(context: Context) {
            WorkManager
                .getInstance(context)
                .cancelUniqueWork(WORK_NAME)
        }
    }
}
