/*
 * Sets up the whole process each time it starts: night mode, notification channels, scheduling of
 * the automatic backup and then the upgrade migration, in that order on the main thread. The base
 * context is wrapped for locale like the activity's, the locale is applied again on every
 * configuration change, and WorkManager is configured to run its work on a serial executor.
 */
package app.alrofen.main

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.AsyncTask
import app.alrofen.settings.BackupWorker
import app.settings.UpgradeMigrator
import app.analytics.applyNightMode
import app.analytics.localizedContext
import app.analytics.setAppLocale
import app.alrofen.reminder.createNotificationChannels
import androidx.work.Configuration as WorkConfiguration

class MainApplication : Application(), WorkConfiguration.Provider {
    override fun onCreate() {
        super.onCreate()

        initHook()
        applyNightMode()
        createNotificationChannels(this)

        BackupWorker.scheduleAutoBackup(this)
        runUpgradeMigration()
    }

    override fun attachBaseContext(base: Context) {
        // Applies the same localized context as MainActivity, so application-level resources use
        // the chosen locale.
        super.attachBaseContext(base.localizedContext())
    }

    /**
     * 構成変更時にロケールを再適用
     * @param newConfig 新設定
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs after super so the app locale is applied on top of the new configuration.
        setAppLocale()
    }

    /**
     * 移行処理の実行
     */
    private fun runUpgradeMigration() {
        // Runs synchronously during onCreate on every process start, so the migration finishes
        // before any activity is created.
        UpgradeMigrator(this).migrate()
    }

    /** 現在は何もしない */
    private fun initHook() {
    }

    /** WorkManager はシリアル実行の Executor を使用する */
    override val workManagerConfiguration: WorkConfiguration
        get() = WorkConfiguration.Builder()
            .setExecutor(AsyncTask.SERIAL_EXECUTOR)
            .build()
}
