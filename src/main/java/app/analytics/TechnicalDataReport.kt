/*
 * Builds a plain-text diagnostic report about the device, system settings, text-to-speech engine,
 * package install details, app preferences and notification setup, then hands it to an email app.
 * shareReport shows a progress dialog, assigns the shared fields, and creates a TextToSpeech
 * instance whose init callback drives the rest. In that callback, collectReport fills the shared
 * StringBuilder section by section, the engine is shut down, writeReportFile saves the text and
 * yields a content URI, and one of two email intents is launched through launchIntentOrWarn. Every
 * append helper reads the lateinit fields, so shareReport must assign them before any section
 * runs.
 */
package app.analytics

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.ProgressDialog
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.InstallSourceInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.format.DateFormat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.alrofen.R
import app.premium.BillingManager
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Collects technical device data and sends it to the support email address.
 */
@Suppress("DEPRECATION")
class TechnicalDataReport(
    private val activityContext: FragmentActivity
) {
    /**
     * Holds the status passed to the TextToSpeech init callback, which stores it before collection
     * starts; only appendTtsInitStatus reads it.
     */
    private var ttsInitStatus: Int = 0

    /**
     * Assigned in shareReport; read by the notification sections and the interruption filter
     * lookup.
     */
    private lateinit var notificationManager: NotificationManager
    /**
     * Default preferences, read for language, week start, backup timestamps and the full-screen
     * setting.
     */
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Created and shown first in shareReport and dismissed at the end of the TTS callback, so it
     * stays visible for the whole collection and send step.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Used only to query the default engine and voice; it is shut down right after collectReport,
     * so no later step may read it.
     */
    private lateinit var tts: TextToSpeech

    /**
     * Accumulates the whole report; each helper appends a section header or label-value lines that
     * end in a newline.
     */
    private lateinit var stringBuilder: StringBuilder
    /**
     * Passed to formatDate and also overwritten by appendPackageInfo with the install and update
     * times, so its value between calls is not fixed.
     */
    private lateinit var calendar: Calendar
    /**
     * Month abbreviation, day and four-digit year, with English month names whatever the device
     * locale.
     */
    private lateinit var formatDateDisplay: SimpleDateFormat
    /**
     * Twelve digits: a four-digit year, then month, day, hour and minute with two digits each;
     * used only to parse the stored backup timestamps.
     */
    private lateinit var formatYmdHm: SimpleDateFormat

    /**
     * Entry point. The report is built and sent asynchronously: everything after the progress
     * dialog runs inside the TextToSpeech init callback, so this method returns before any data is
     * collected. feedbackType becomes the start of the email subject.
     */
    fun shareReport(feedbackType: String) {
        // Shown before the TTS engine is created so the dialog is up while the engine binds and
        // the report is built.
        showProgressDialog()

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        notificationManager = (activityContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A fresh builder and fresh formatters on each call, so calling shareReport again starts
        // from an empty report.
        stringBuilder = StringBuilder()
        calendar = Calendar.getInstance()
        formatDateDisplay = SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH)
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)

        // Create a Text-To-Speech object.
        tts = TextToSpeech(activityContext) { status ->
            ttsInitStatus = status

            // Collection waits for the init callback because the text-to-speech section reads the
            // engine; ttsInitStatus is stored just above so that section can print it whether init
            // succeeded or failed.
            collectReport()
            // The engine is released as soon as collection ends, since only the TTS section uses
            // it; any exception from shutdown is ignored.
            shutdownTts()

            // Create the attachment file
            val fileUri = writeReportFile()
            // A null URI means the file could not be written or turned into a content URI, so the
            // email is sent with only recipient and subject and no report.
            if (fileUri == null) {
                sendReportEmail(feedbackType)
            } else {
                sendReportEmailWithAttachment(feedbackType, fileUri)
            }

            // Runs after the email intent has been started or the no-app dialog shown.
            dismissProgressDialog()
        }
    }

    /**
     * Fill the report with all sections.
     */
    private fun collectReport() {
        // Sections appear in this call order; appendDeviceInfo writes the first header with no
        // leading newline, and every later header starts with one, so sections are separated by a
        // blank line.
        appendDeviceInfo()
        appendSystemSection()
        appendTextToSpeechSection()
        appendPackageInfo()
        appendAppInfo()
        appendNotificationSystemSettings()
        appendNotificationAppSettings()
    }

    /**
     * Writes the report to a fixed file name in the app's files directory and returns a
     * FileProvider content URI for it; if any step throws, the catch turns the result into null.
     */
    private fun writeReportFile(): Uri? {
        var uri: Uri?
        try {
            // Called before the report file is opened; an exception here also ends in a null URI.
            activityContext.clearFilesDir()

            val file = File(activityContext.filesDir, "technical_data.txt")
            val fileOutputStream: OutputStream = file.outputStream()
            val writer = PrintStream(fileOutputStream)
            // PrintStream encodes the text with the platform default charset.
            writer.print(stringBuilder.toString())
            writer.close()
            fileOutputStream.close()

            // The authority must match the FileProvider declared for the app and cover the files
            // directory; otherwise getUriForFile throws and the catch returns null.
            uri = FileProvider.getUriForFile(activityContext, "app.alrofen.fileprovider", file)
        } catch (exception: Exception) {
            uri = null
        }
        return uri
    }

    /**
     * Any exception from dismiss is ignored so the TTS callback can finish even when the dialog
     * can no longer be dismissed.
     */
    private fun dismissProgressDialog() {
        try {
            progressDialog.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Any exception from shutdown is ignored so that writing and sending the report still go
     * ahead.
     */
    private fun shutdownTts() {
        try {
            tts.shutdown()
        } catch (e: Exception) {
        }
    }

    /**
     * The localized please_wait text is upper-cased with Locale.ROOT, so the casing does not
     * follow language-specific rules such as the Turkish dotted i.
     */
    private fun showProgressDialog() {
        progressDialog = ProgressDialog(activityContext)
        progressDialog.setMessage(
            activityContext.getString(R.string.please_wait).uppercase(Locale.ROOT)
        )
        progressDialog.show()
    }

    /**
     * Writes the first section header and the brand, manufacturer and model from Build.
     */
    private fun appendDeviceInfo() {
        stringBuilder.append("---DEVICE---\n\n")

        stringBuilder.append("Brand: ${Build.BRAND}\n")
        stringBuilder.append("Manufacturer: ${Build.MANUFACTURER}\n")
        stringBuilder.append("Model: ${Build.MODEL}\n")
    }

    /**
     * Build and store versions, developer settings, time format and time zone come first, then
     * audio, ringtone, vibrator and Do Not Disturb state.
     */
    private fun appendSystemSection() {
        stringBuilder.append("\n---SYSTEM---\n\n")

        appendAndroidVersion()
        appendBuildNumber()
        appendSecurityPatch()
        appendPlayStoreVersion()
        appendPlayServicesVersion()
        appendDeveloperOptions()
        appendTimeFormat()
        appendTimeZone()

        appendAudioSettings()
        appendRingtoneUri()
        appendVibratorStatus()
        appendInterruptionFilter()
    }

    /**
     * Every helper here reads tts, so this section must run before shutdownTts.
     */
    private fun appendTextToSpeechSection() {
        stringBuilder.append("\n---TEXT-TO-SPEECH---\n\n")

        appendTtsInitStatus()
        appendTtsEngine()
        appendTtsVoice()
        appendTtsEngineVersion()
    }

    private fun appendAppInfo() {
        stringBuilder.append("\n---ALROFEN---\n\n")

        stringBuilder.append("Version: ")
        // The Premium or Free label comes from BillingManager.isPremium for this activity.
        stringBuilder.append(if (BillingManager.isPremium(activityContext)) {
            "Premium"
        } else {
            "Free"
        })
        stringBuilder.append("\n")

        stringBuilder.append("Language (preference): ")
        // The stored language preference, or the literal default when it is unset.
        stringBuilder.append(sharedPrefs.getString(
            "PREF_LANGUAGE",
            "default"
        ))
        stringBuilder.append("\n")

        stringBuilder.append("Language (device): ")
        stringBuilder.append(systemLocale.toString())
        stringBuilder.append("\n")

        stringBuilder.append("Week starts on: ")
        // Defaults to Monday when unset; any stored value other than Calendar.SUNDAY or
        // Calendar.MONDAY falls to the else branch and prints Saturday.
        val weekStart = sharedPrefs.getInt("PREF_WEEK_START", Calendar.MONDAY)
        when (weekStart) {
            Calendar.SUNDAY -> { stringBuilder.append("Sunday") }
            Calendar.MONDAY -> { stringBuilder.append("Monday") }
            else -> { stringBuilder.append("Saturday") }
        }
        stringBuilder.append("\n")

        // canScheduleExactAlarms exists from Android 12 (API 31), so this line is left out on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = (activityContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            stringBuilder.append("Can schedule exact alarms: ")
            stringBuilder.append(if (alarmManager.canScheduleExactAlarms()) "Yes" else "No")
            stringBuilder.append("\n")
        }

        stringBuilder.append("Last manual backup: ")
        // Backup timestamps are stored as strings in the formatYmdHm pattern; a missing preference
        // and a value that parseDate returns null for both print the literal null.
        val lastManualBackup = sharedPrefs.getString("PREF_BACKUP_DATABASE", null)
        if (lastManualBackup == null) {
            stringBuilder.append("null")
        } else {
            val lastManualBackupDate = parseDate(lastManualBackup, formatYmdHm)
            if (lastManualBackupDate == null) {
                stringBuilder.append("null")
            } else {
                stringBuilder.append(formatDate(lastManualBackupDate))
            }
        }
        stringBuilder.append("\n")

        stringBuilder.append("Last auto backup: ")
        // The automatic backup time gets the same null and parse handling as the manual one above.
        val lastAutoBackup = sharedPrefs.getString("PREF_BACKUP_AUTO_LAST", null)
        if (lastAutoBackup == null) {
            stringBuilder.append("null")
        } else {
            val lastAutoBackupDate = parseDate(lastAutoBackup, formatYmdHm)
            if (lastAutoBackupDate == null) {
                stringBuilder.append("null")
            } else {
                stringBuilder.append(formatDate(lastAutoBackupDate))
            }
        }
        stringBuilder.append("\n")

        // appStandbyBucket exists from Android 9 (API 28), so older versions get no standby line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            stringBuilder.append("Standby bucket: ")
            val usageStatsManager = (activityContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
            val standbyBucket = usageStatsManager.appStandbyBucket
            stringBuilder.append(standbyBucketName(standbyBucket))
            stringBuilder.append("\n")
        }
    }

    /**
     * Maps a channel importance constant to a label, some with a second name in parentheses; an
     * unmatched value keeps its number, e.g. 7 prints "importance unknown: 7".
     */
    private fun importanceName(importance: Int): String {
        return when (importance) {
            NotificationManager.IMPORTANCE_UNSPECIFIED -> "importance_unspecified"
            NotificationManager.IMPORTANCE_NONE -> "importance_none (Channel disabled)"
            NotificationManager.IMPORTANCE_MIN -> "importance_min (Low)"
            NotificationManager.IMPORTANCE_LOW -> "importance_low (Medium)"
            NotificationManager.IMPORTANCE_DEFAULT -> "importance_default (High)"
            NotificationManager.IMPORTANCE_HIGH -> "importance_high (Urgent)"
            NotificationManager.IMPORTANCE_MAX -> "importance_max"
            else -> "importance unknown: $importance"
        }
    }

    /**
     * Covers the three NotificationCompat visibility values plus VISIBILITY_NO_OVERRIDE, which a
     * channel reports when it has no lock screen visibility of its own.
     */
    private fun lockScreenVisibilityName(lockScreenVisibility: Int): String {
        return when (lockScreenVisibility) {
            NotificationCompat.VISIBILITY_PRIVATE -> "visibility_private"
            NotificationCompat.VISIBILITY_PUBLIC -> "visibility_public"
            NotificationCompat.VISIBILITY_SECRET -> "visibility_secret"
            NotificationManager.VISIBILITY_NO_OVERRIDE -> "visibility unspecified"
            else -> "visibility unknown"
        }
    }

    /**
     * Prints success only for TextToSpeech.SUCCESS; any other status keeps its number, e.g. ERROR
     * (-1) prints "error (-1)".
     */
    private fun appendTtsInitStatus() {
        stringBuilder.append("Init status: ")
        if (ttsInitStatus == TextToSpeech.SUCCESS) {
            stringBuilder.append("success")
        } else {
            stringBuilder.append("error ($ttsInitStatus)")
        }
        stringBuilder.append("\n")
    }

    /**
     * The full-screen preference defaults to true, so an unset value prints Enabled.
     */
    private fun appendNotificationAppSettings() {
        stringBuilder.append("\n---NOTIFICATION APP SETTINGS---\n\n")

        stringBuilder.append("Full screen: ")
        val fullScreenEnabled = sharedPrefs.getBoolean("PREF_NOTIFICATIONS_FULL_SCREEN", true)
        stringBuilder.append(if (fullScreenEnabled) "Enabled" else "Disabled")
        stringBuilder.append("\n")
    }

    /**
     * Volumes are the raw stream indices from getStreamVolume, not percentages; the maximum index
     * differs per stream and per device.
     */
    private fun appendAudioSettings() {
        val audioManager = (activityContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

        stringBuilder.append("Ringer mode: ")
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_NORMAL -> { stringBuilder.append("normal") }
            AudioManager.RINGER_MODE_SILENT -> { stringBuilder.append("silent") }
            AudioManager.RINGER_MODE_VIBRATE -> { stringBuilder.append("vibrate") }
            else -> { stringBuilder.append("(undefined)") }
        }
        stringBuilder.append("\n")

        stringBuilder.append("Ring volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_RING))
        stringBuilder.append("\n")

        stringBuilder.append("Media volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        stringBuilder.append("\n")

        stringBuilder.append("Alarm volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
        stringBuilder.append("\n")

        stringBuilder.append("Notification volume: ")
        stringBuilder.append(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
        stringBuilder.append("\n")
    }

    /**
     * The public constants are matched first, then the two literal values; anything else prints
     * "not defined".
     */
    private fun standbyBucketName(standbyBucket: Int): String {
        // 5 (exempted) and 50 (never) are not part of the public API
        return when (standbyBucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> { "active" }
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> { "working set" }
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> { "frequent" }
            UsageStatsManager.STANDBY_BUCKET_RARE -> { "rare" }
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> { "restricted" }
            50 -> { "never" }
            5 -> { "exempted" }
            else -> { "not defined" }
        }
    }

    /**
     * Every date in the report goes through here, so all of them share the formatDateDisplay
     * pattern and the shared calendar.
     */
    private fun formatDate(date: Date): String {
        return activityContext.formatDateTime(
            date,
            null,
            formatDateDisplay,
            0,
            calendar
        )
    }

    /**
     * Covers the global notification switch, the posting permission, full-screen intent access,
     * the channel count and the settings of one channel.
     */
    private fun appendNotificationSystemSettings() {
        stringBuilder.append("\n---NOTIFICATION SYSTEM SETTINGS---\n\n")

        val areNotificationEnabled = notificationManager.areNotificationsEnabled()
        stringBuilder.append("Notifications: ")
        stringBuilder.append(if (areNotificationEnabled) "Enabled" else "Disabled")
        stringBuilder.append("\n")

        stringBuilder.append("Notifications permission: ")
        // canPostNotifications is given this activity, and its result prints as Yes or No.
        stringBuilder.append(if (canPostNotifications(activityContext)) "Yes" else "No")
        stringBuilder.append("\n")

        // canUseFullScreenIntent exists from Android 14 (API 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            stringBuilder.append("Can use full screen intent: ")
            stringBuilder.append(if (notificationManager.canUseFullScreenIntent()) "Yes" else "No")
            stringBuilder.append("\n")
        }

        // The USE_FULL_SCREEN_INTENT permission is checked only from Android 10 (API 29) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasFullScreenPermission = (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED)
            stringBuilder.append("Full-screen permission: ")
            stringBuilder.append(if (hasFullScreenPermission) "Yes" else "No")
            stringBuilder.append("\n")
        }

        // Created notification channels
        val allNotificationChannels = notificationManager.notificationChannels
        stringBuilder.append("Notification channels: ")
        // Counts the channels this app has created; a null list prints the literal null.
        stringBuilder.append(if (allNotificationChannels != null) allNotificationChannels.size else "null")
        stringBuilder.append("\n")

        // Details one channel, looked up by this id and labelled Reminders in the report.
        appendChannelSettings(
            "00002000",
            "Reminders"
        )
    }

    /**
     * Produces a line such as "Android version: 14 (API 34)".
     */
    private fun appendAndroidVersion() {
        stringBuilder.append("Android version: ${Build.VERSION.RELEASE}")
        stringBuilder.append(" (API ${Build.VERSION.SDK_INT})\n")
    }

    private fun appendBuildNumber() {
        stringBuilder.append("Build number: ${Build.DISPLAY}\n")
    }

    private fun appendSecurityPatch() {
        stringBuilder.append("Security patch: ${Build.VERSION.SECURITY_PATCH}\n")
    }

    /**
     * Looks up the Play Store package; if it is not installed, the line reads Not found. The long
     * version code is narrowed to Int before printing.
     */
    private fun appendPlayStoreVersion() {
        stringBuilder.append("Play Store: ")
        try {
            val packageInfo: PackageInfo = activityContext.packageManager.getPackageInfo("com.android.vending", 0)
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(" (")
            stringBuilder.append(PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
            stringBuilder.append(")\n")
        } catch (exception: PackageManager.NameNotFoundException) {
            stringBuilder.append("Not found\n")
        }
    }

    /**
     * Same lookup and output format as the Play Store line, for the Play Services package.
     */
    private fun appendPlayServicesVersion() {
        stringBuilder.append("Play Services: ")
        try {
            val packageInfo: PackageInfo = activityContext.packageManager.getPackageInfo("com.google.android.gms", 0)
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(" (")
            stringBuilder.append(PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
            stringBuilder.append(")\n")
        } catch (exception: PackageManager.NameNotFoundException) {
            stringBuilder.append("Not found\n")
        }
    }

    /**
     * A missing setting reads as 0 and prints Disabled; any other value prints Enabled.
     */
    private fun appendDeveloperOptions() {
        val devOptionsMode = Settings.Secure.getInt(activityContext.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        stringBuilder.append("Developer options: ")
        stringBuilder.append(if (devOptionsMode == 0) "Disabled" else "Enabled")
        stringBuilder.append("\n")

        val dontKeepActivities = Settings.System.getInt(activityContext.contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0)
        stringBuilder.append("Don't keep activities: ")
        stringBuilder.append(if (dontKeepActivities == 0) "Disabled" else "Enabled")
        stringBuilder.append("\n")
    }

    private fun appendTimeFormat() {
        // Prints true or false from the system 24-hour setting for this context.
        stringBuilder.append("24 hour format: ${DateFormat.is24HourFormat(activityContext)}\n")
    }

    /**
     * The current UTC offset in milliseconds, including any daylight shift, goes to
     * formatGmtOffset and is appended after "GMT", followed by the English long zone name for the
     * current daylight state.
     */
    private fun appendTimeZone() {
        val tz = TimeZone.getDefault()
        stringBuilder.append("Time zone: GMT")
        stringBuilder.append(formatGmtOffset(tz.getOffset(System.currentTimeMillis()), true, Locale.ENGLISH))
        stringBuilder.append(" ")
        stringBuilder.append(tz.getDisplayName(tz.inDaylightTime(Date()), TimeZone.LONG, Locale.ENGLISH)) // example: Central Europe Summer Time
        stringBuilder.append("\n")
    }

    /**
     * Prints the default notification ringtone URI; any exception while resolving it prints
     * "exception" instead.
     */
    private fun appendRingtoneUri() {
        stringBuilder.append("getActualDefaultRingtoneUri: ")
        try {
            stringBuilder.append(RingtoneManager.getActualDefaultRingtoneUri(activityContext, RingtoneManager.TYPE_NOTIFICATION))
            stringBuilder.append("\n")
        } catch (exception: Exception) {
            stringBuilder.append("exception\n")
        }
    }

    /**
     * Looks up the package of the default engine, so tts must still be live here; if that package
     * is not found, the line reads Not found.
     */
    private fun appendTtsEngineVersion() {
        stringBuilder.append("Default engine version: ")
        try {
            val packageManager = activityContext.packageManager
            val engineInfo = packageManager.getPackageInfo(tts.defaultEngine, 0)
            stringBuilder.append(engineInfo.versionName)
            stringBuilder.append(" (")
            stringBuilder.append(PackageInfoCompat.getLongVersionCode(engineInfo).toInt())
            stringBuilder.append(")\n")
        } catch (exception: PackageManager.NameNotFoundException) {
            stringBuilder.append("Not found\n")
        }
    }

    private fun appendTtsEngine() {
        stringBuilder.append("Default engine: ${tts.defaultEngine}\n")
    }

    /**
     * defaultVoice can be null, for example when init did not succeed; otherwise only the voice's
     * locale is printed.
     */
    private fun appendTtsVoice() {
        stringBuilder.append("Default voice: ")
        val voice = tts.defaultVoice
        if (voice == null) {
            stringBuilder.append("voice null")
        } else {
            stringBuilder.append(voice.locale)
        }
        stringBuilder.append("\n")
    }

    /**
     * From Android 12 the vibrator comes from VibratorManager's default; earlier versions use the
     * deprecated VIBRATOR_SERVICE.
     */
    private fun appendVibratorStatus() {
        val vibrator: Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = activityContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            vibrator = (activityContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        }
        stringBuilder.append("hasVibrator: ${vibrator.hasVibrator()}\n")
    }

    /**
     * A value outside the five listed constants leaves the initial "(not found)" text.
     */
    private fun appendInterruptionFilter() {
        val interruptionFilter = notificationManager.currentInterruptionFilter

        var interruptionFilterStr = "(not found)"
        when (interruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> interruptionFilterStr = "interruption_filter_all"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> interruptionFilterStr = "interruption_filter_alarms"
            NotificationManager.INTERRUPTION_FILTER_NONE -> interruptionFilterStr = "interruption_filter_none"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> interruptionFilterStr = "interruption_filter_priority"
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> interruptionFilterStr = "interruption_filter_unknown"
        }
        stringBuilder.append("Interruption filter: $interruptionFilterStr\n")
    }

    /**
     * Prints importance, sound URI, lock screen visibility and DND bypass for one channel, each
     * label prefixed with the channel name in parentheses.
     */
    private fun appendChannelSettings(channelId: String, channelName: String) {
        val notificationChannel = notificationManager.getNotificationChannel(channelId) // Android Oreo or newer

        stringBuilder.append("\n")

        stringBuilder.append("($channelName) importance: ")
        stringBuilder.append(importanceName(notificationChannel.importance))
        stringBuilder.append("\n")

        stringBuilder.append("($channelName) sound: ")
        stringBuilder.append(notificationChannel.sound)
        stringBuilder.append("\n")

        stringBuilder.append("($channelName) lock screen: ")
        stringBuilder.append(lockScreenVisibilityName(notificationChannel.lockscreenVisibility))
        stringBuilder.append("\n")

        stringBuilder.append("($channelName) can bypass dnd: ")
        stringBuilder.append(if (notificationChannel.canBypassDnd()) "yes" else "no")
        stringBuilder.append("\n")
    }

    private fun appendPackageInfo() {
        stringBuilder.append("\n---PACKAGE---\n\n")

        try {
            val packageInfo = activityContext.packageManager.getPackageInfo(activityContext.packageName, 0)

            // version
            stringBuilder.append("Alrofen version: ") // may be null
            stringBuilder.append(packageInfo.versionName)
            stringBuilder.append(" (")
            stringBuilder.append(PackageInfoCompat.getLongVersionCode(packageInfo).toInt())
            stringBuilder.append(")\n")

            // install date
            calendar.timeInMillis = packageInfo.firstInstallTime
            // calendar is reused: it is set to the install time and formatted, then overwritten
            // with the update time below.
            stringBuilder.append("Install date: ${formatDate(calendar.time)}\n")

            // last update time
            calendar.timeInMillis = packageInfo.lastUpdateTime
            stringBuilder.append("Last update: ${formatDate(calendar.time)}\n")

            // install location
            stringBuilder.append("Install location: ")
            // Tests the FLAG_EXTERNAL_STORAGE bit alone, so flags with that bit set print External
            // (SD) whatever the other bits are.
            val applicationInfo = packageInfo.applicationInfo!!
            if (applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                stringBuilder.append("External (SD)")
            } else {
                stringBuilder.append("Internal")
            }
            stringBuilder.append("\n")

        } catch (exception: PackageManager.NameNotFoundException) {
            stringBuilder.append("Package info not found\n")
        }

        // getInstallSourceInfo exists from Android 11 (API 30) and gives three installer names;
        // any of them may be null, which the string template prints as null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val installSourceInfo: InstallSourceInfo =
                    activityContext.packageManager.getInstallSourceInfo("app.alrofen")

                // installer
                val originatingPackageName: String? =
                    installSourceInfo.originatingPackageName
                stringBuilder.append("Originating package name: $originatingPackageName\n")

                val initiatingPackageName: String? =
                    installSourceInfo.initiatingPackageName
                stringBuilder.append("Initiating package name: $initiatingPackageName\n")

                val installingPackageName: String? =
                    installSourceInfo.installingPackageName
                stringBuilder.append("Installing package name: $installingPackageName\n")

            } catch (exception: PackageManager.NameNotFoundException) {
                stringBuilder.append("Installer: Exception\n")
            }
        } else {
            // Before Android 11 only the installer package name is available; a null result is
            // appended as the text null.
            stringBuilder.append("Installer: ")
            @Suppress("DEPRECATION") val installer = activityContext.packageManager.getInstallerPackageName(
                "app.alrofen"
            )
            stringBuilder.append(installer)
            stringBuilder.append("\n")
        }
    }

    /**
     * With no attachment, ACTION_SENDTO and a bare mailto URI resolve only to email apps; the
     * recipient comes from the email_address string and the subject is feedbackType followed by
     * the app version label.
     */
    private fun sendReportEmail(feedbackType: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = "mailto:".toUri()
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(activityContext.getString(R.string.email_address)))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "$feedbackType (Alrofen ${activityContext.getAppVersionLabel()})")

        launchIntentOrWarn(emailIntent)
    }

    /**
     * With an attachment, ACTION_SEND carries the recipient, subject and file stream, and the read
     * grant lets the receiving app open the FileProvider URI.
     */
    private fun sendReportEmailWithAttachment(feedbackType: String, fileUri: Uri) {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = "mailto:".toUri()
        }

        val bodyIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(activityContext.getString(R.string.email_address)))
            putExtra(Intent.EXTRA_SUBJECT, "$feedbackType (Alrofen ${activityContext.getAppVersionLabel()})")
            putExtra(Intent.EXTRA_STREAM, fileUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The mailto selector makes both the query and startActivity resolve against email apps
        // rather than every share target.
        bodyIntent.selector = emailIntent

        launchIntentOrWarn(bodyIntent)
    }

    /**
     * Starts the intent only if queryIntentActivities returns at least one match; otherwise it
     * shows an alert dialog with the no-email-app message instead of starting it.
     */
    private fun launchIntentOrWarn(intent: Intent) {
        val packageManager = activityContext.packageManager

        val activitiesCanHandleIntent = packageManager.queryIntentActivities(
            intent,
            0
        )
        if (activitiesCanHandleIntent.isEmpty()) {
            // There is no app that can handle the intent.
            DialogHelper.newInstance(
                android.R.string.dialog_alert_title, R.string.toast_no_email_app, 0
            ).show(
                activityContext.supportFragmentManager,
                null
            )
        } else {
            activityContext.startActivity(intent)
        }
    }

}
