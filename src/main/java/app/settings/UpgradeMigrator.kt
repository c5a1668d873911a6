/*
 * Runs one-time preference changes when the installed version code is higher than the one saved
 * from the last run. migrate reads the current version code from the package manager and compares
 * it with PREF_LAST_VERSION_CODE. On a first run it flags a new reward. On an upgrade it resets an
 * unknown language and applies version-gated steps. In both cases it then saves the current code,
 * so later calls to migrate change nothing until the next upgrade.
 */
package app.settings

import androidx.core.content.pm.PackageInfoCompat
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import app.alrofen.R

class UpgradeMigrator(context: Context) {

    private val appContext = context
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun deleteLegacyNotificationChannel() {
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.deleteNotificationChannel("00001000")
    }

    private fun resetLanguage() {
        val currentLanguage = prefs.getString("PREF_LANGUAGE", "default")
        val availableLanguages = appContext.resources.getStringArray(R.array.languages_values)

        // If the stored language is not one of languages_values, the preference falls back to
        // "default".
        if (!availableLanguages.contains(currentLanguage)) {
            prefs.edit()
                    .putString("PREF_LANGUAGE", "default")
                    .apply()
        }
    }

    private fun saveVersionCode(versionCode: Int) {
        prefs.edit()
                .putInt("PREF_LAST_VERSION_CODE", versionCode)
                .apply()
    }

    /**
     * Returns 0 if the package lookup throws, and migrate treats 0 as a signal to do nothing.
     * toInt() keeps only the low 32 bits of the long version code.
     */
    private fun readVersionCode(): Int {
        return try {
            PackageInfoCompat.getLongVersionCode(appContext.packageManager.getPackageInfo(appContext.packageName, 0)).toInt()
        } catch (e: Exception) {
            0
        }
    }

    private fun flagThemeColorAnnouncement() {
        prefs.edit()
                .putBoolean("PREF_SHOW_ANNOUNCEMENT_THEME_COLORS", true)
                .apply()
    }

    /**
     * If no Google account is signed in, account is null. Putting null through the editor removes
     * the key.
     */
    private fun saveBackupAccount() {
        val gsa = GoogleSignIn.getLastSignedInAccount(appContext)
        val account = gsa?.email

        prefs.edit()
                .putString("PREF_BACKUP_AUTO_ACCOUNT", account)
                .apply()
    }

    private fun clearLegacyState() {
        saveBackupAccount()
        deleteLegacyNotificationChannel()

        prefs.edit()
                .remove("PREF_LAST_REVIEW_DATE")
                .apply()
    }

    /**
     * The checks are separate ifs, not else-ifs, so one upgrade can run several steps. Coming from
     * version 27 runs both clearLegacyState and flagThemeColorAnnouncement. Coming from 29 runs
     * only the theme announcement. Coming from 30 or later runs neither.
     */
    private fun migrateFromVersion(oldVersionCode: Int) {
        if (oldVersionCode < 28)
            clearLegacyState()

        if (oldVersionCode < 30)
            flagThemeColorAnnouncement()
    }

    private fun flagNewReward() {
        prefs.edit()
                .putBoolean("PREF_NEW_REWARD", true)
                .apply()
    }

    /**
     * The cases depend on the stored code. If it is missing (stored as 0), this counts as a first
     * run. If it is lower than the current code, this is an upgrade. If it is equal or higher,
     * nothing is changed.
     */
    fun migrate() {
        val currentVersionCode = readVersionCode()

        // If the version cannot be read, the method returns before anything is saved, so a later
        // call can still migrate.
        if (currentVersionCode == 0)
            return

        val oldVersionCode = prefs.getInt("PREF_LAST_VERSION_CODE", 0)

        // A first run skips every migration step and only records the current version as the
        // baseline.
        if (oldVersionCode == 0) {
            flagNewReward()
            saveVersionCode(currentVersionCode)
        } else if (oldVersionCode < currentVersionCode) {
            resetLanguage()
            migrateFromVersion(oldVersionCode)
            saveVersionCode(currentVersionCode)
        }
    }

}
