/*
 * Holds top-level helpers shared across the app: checks for Android permissions and features that
 * depend on the API level, choice of locale and night mode from default SharedPreferences,
 * starting share and browser intents, and formatting durations, dates, GMT offsets and numbers.
 * The locale helpers build on one another: preferredLocale reads PREF_LANGUAGE, setAppLocale makes
 * that the JVM default, and localizedContext puts it into a new configuration context.
 * getCurrentLocale then gives the formatting helpers the locale of the receiving context.
 * formatDateTime hands the time part to TimeFormatter, so the date part and the time part are
 * formatted separately.
 */
package app.analytics

import android.Manifest
import android.app.AlarmManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Browser
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Menu
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.premium.BillingManager
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import app.alrofen.R

/**
 * Before API 31 (S) there is no runtime check for exact alarms, so the result is true; from S on,
 * AlarmManager answers.
 */
fun canScheduleExactAlarms(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.canScheduleExactAlarms()
    } else {
        true
    }
}

/**
 * From API 29 the result comes from checkSelfPermission; on older versions it is true.
 */
fun canUseFullScreenIntent(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= 29) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33; below that the result is true.
 */
fun canPostNotifications(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= 33) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

/**
 * The match is case-sensitive, so only an uppercase "BETA" counts; a null version name gives
 * false.
 */
fun Context.isBeta(): Boolean {
    getAppVersionName()?.let { return it.contains("BETA") }
    return false
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, and the extra
 * tags the request with this app's package name.
 */
fun Context.openUrl(url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.setFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
    )
    intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName)

    // The same toast is shown when no activity resolves and when startActivity throws, so the
    // caller never sees an exception.
    if (intent.resolveActivity(packageManager) == null) {
        Toast.makeText(
            this,
            R.string.no_suitable_app_found,
            Toast.LENGTH_SHORT
        ).show()
    } else {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                R.string.no_suitable_app_found,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/**
 * The difference is divided by one day in milliseconds and rounded to the nearest whole day. For
 * example, 36 hours gives 1.5, which rounds to 2. The result is negative when b is earlier than a.
 */
fun daysBetween(a: Long, b: Long): Int {
    val diff = b.toFloat() - a.toFloat()
    return (diff / DateUtils.DAY_IN_MILLIS).roundToInt()
}

/**
 * Returns null both for null input and for text the format cannot parse.
 */
fun parseDate(string: String?, dateFormat: SimpleDateFormat): Date? {
    if (string == null) return null
    return try {
        dateFormat.parse(string)
    } catch (e: Exception) {
        null
    }
}

/**
 * Empty text, text that is not a number and values out of Int range all give 0, so a failure looks
 * the same as "0".
 */
fun parseIntSafe(string: String): Int {
    var value = 0
    try {
        value = string.toInt()
    } catch (_: Exception) {
    }
    return value
}

/**
 * Read from the system Resources rather than from the app configuration, so localizedContext does
 * not change it.
 */
val systemLocale: Locale
    get() {
        return Resources.getSystem().configuration.locales[0]
    }

/**
 * A missing PREF_LANGUAGE or "default" falls back to systemLocale. A two-character value is used
 * as a language alone. Otherwise the first two characters are the language and everything from
 * index 3 on is the country, so "pt-BR" gives Locale("pt", "BR"). A value such as "en-" leaves an
 * empty country and gives a language-only locale.
 */
private val Context.preferredLocale: Locale
    get() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var language = prefs.getString("PREF_LANGUAGE", "default")
        if (language == null || language == "default")
            return systemLocale

        var country: String? = null
        if (language.length == 2) {
            // Country left empty
        } else {
            // Format is ll-CC
            country = language.substring(3) // Ignore characters before index 3
            language = language.substring(0, 2) // First 2 chars is language code
        }

        return if (country == null || country.isEmpty()) {
            Locale(language)
        } else {
            Locale(language, country)
        }
    }

/**
 * Changes the process-wide default locale as a side effect, so later code that relies on
 * Locale.getDefault() follows the user's preference.
 */
fun Context.setAppLocale(): Locale {
    val locale: Locale = preferredLocale
    Locale.setDefault(locale)
    return locale
}

/**
 * Copies the current configuration, so the returned context differs only in locale and uiMode.
 */
fun Context.localizedContext(): Context {
    val locale: Locale = setAppLocale()
    val newConfig = Configuration(resources.configuration)
    newConfig.setLocale(locale)

    // Clear uiMode
    newConfig.uiMode = 0
    return createConfigurationContext(newConfig)
}

/**
 * In PREF_THEME, 0 is light, 1 is dark, and 2 (also used when the key is missing) follows the
 * system. Any other value leaves the current default night mode as it is.
 */
fun Context.applyNightMode() {
    when (PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_THEME", 2)) {
        0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}

/**
 * True while the fragment is being removed or once it has no activity attached.
 */
fun isFragmentUnavailable(fragment: Fragment) : Boolean {
    return fragment.isRemoving || (fragment.activity == null)
}

/**
 * A null uri does nothing. The URI is also set as ClipData so that FLAG_GRANT_READ_URI_PERMISSION
 * reaches the receiving app. A failure to start the chooser is ignored.
 */
fun Context.shareImage(uri: Uri?) {
    if (uri == null) return
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // Adds permission for the Intent content url

    // Set type for Intent
    shareIntent.type = "image/png"

    val clipData = ClipData.newRawUri(null, uri)
    shareIntent.clipData = clipData
    try {
        startActivity(Intent.createChooser(shareIntent, resources.getString(R.string.share)))
    } catch (e: Exception) {
    }
}

/**
 * Returns null when package info for this package cannot be found.
 */
fun Context.getAppVersionName(): String? {
    var versionName: String? = null
    try {
        versionName = packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
    }
    return versionName
}

fun Context.getAppVersionLabel(): String? {
    return if (BillingManager.isPremium(this))
        getAppVersionName() + " Pro"
    else
        getAppVersionName()
}

/**
 * Deletes only the direct entries of filesDir. Any exception is rethrown as a plain Exception
 * without its cause.
 */
@Throws(Exception::class)
fun Context.clearFilesDir() {
    try {
        val filesDir: File? = filesDir
        if (filesDir != null) {
            val files = filesDir.listFiles()
            if (files != null) {
                for (file in files) {
                    file.delete()
                }
            }
        }
    } catch (e: Exception) {
        throw Exception()
    }
}

/**
 * From API 31 the default vibrator comes from VibratorManager; earlier versions use the deprecated
 * VIBRATOR_SERVICE.
 */
fun Context.hasVibrator(): Boolean {
    val vibrator: Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibrator = vibratorManager.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    return vibrator.hasVibrator()
}

/**
 * Reference chains are followed because resolveRefs is true. If the attribute is missing the
 * result is -1, which as ARGB is opaque white.
 */
fun Context.resolveThemeColor(@AttrRes attrColor: Int): Int {
    val typedValue = TypedValue()
    return if (theme.resolveAttribute(attrColor, typedValue, true)) typedValue.data else -1
}

/**
 * Uses the first locale of this context's configuration. On a context from localizedContext, that
 * is the preferred locale.
 */
fun Context.getCurrentLocale(): Locale {
    return this.resources.configuration.locales[0]
}

/**
 * Produces MM:SS, or H:MM:SS from one hour up; for example, 3725 gives "1:02:05".
 */
fun formatElapsed(seconds: Int): String {
    return DateUtils.formatElapsedTime(seconds.toLong())
}

/**
 * Parts that are zero are left out, and the plural resources choose each word form. For example,
 * 3725 gives hours 1, minutes 2 and secs 5, joined with spaces. Zero is handled first, because
 * otherwise the result would be an empty string.
 */
fun Context.formatDuration(seconds: Int): String {
    if (seconds == 0) {
        return resources.getQuantityString(R.plurals.second_plural, 0, 0)
    }
    val hours = seconds / 3600
    val minutes = (seconds - hours * 3600) / 60
    val secs = seconds - hours * 3600 - minutes * 60
    val sb = StringBuilder()
    if (hours > 0) {
        sb.append(resources.getQuantityString(R.plurals.hour_plural, hours, hours))
    }
    if (minutes > 0) {
        if (sb.isNotEmpty()) {
            sb.append(" ")
        }
        sb.append(resources.getQuantityString(R.plurals.minute_plural, minutes, minutes))
    }
    if (secs > 0) {
        if (sb.isNotEmpty()) {
            sb.append(" ")
        }
        sb.append(resources.getQuantityString(R.plurals.second_plural, secs, secs))
    }
    return sb.toString()
}

/**
 * Splits the time like formatDuration, but uses fixed unit strings with no plural forms. The
 * numbers are formatted in the current locale, so they appear in that locale's digits.
 */
fun Context.formatDurationLong(seconds: Int): String {
    val locale = getCurrentLocale()
    val sb = StringBuilder()
    if (seconds == 0) {
        sb.append(String.format(locale, "%d", 0))
            .append(" ")
            .append(resources.getString(R.string.seconds))
        return sb.toString()
    }
    val hours = seconds / 3600
    val minutes = (seconds - hours * 3600) / 60
    val secs = seconds - hours * 3600 - minutes * 60
    if (hours > 0) {
        sb.append(String.format(locale, "%d", hours))
        sb.append(" ")
        sb.append(resources.getString(R.string.hours))
    }
    if (minutes > 0) {
        if (sb.isNotEmpty()) {
            sb.append(" ")
        }
        sb.append(String.format(locale, "%d", minutes))
        sb.append(" ")
        sb.append(resources.getString(R.string.minutes))
    }
    if (secs > 0) {
        if (sb.isNotEmpty()) {
            sb.append(" ")
        }
        sb.append(String.format(locale, "%d", secs))
        sb.append(" ")
        sb.append(resources.getString(R.string.seconds))
    }
    return sb.toString()
}

/**
 * Seconds are dropped. Any non-zero input under 60, for example 45, therefore returns an empty
 * string.
 */
fun Context.formatDurationShort(seconds: Int): String {
    val locale = getCurrentLocale()
    val sb = StringBuilder()
    if (seconds == 0) {
        sb.append(String.format(locale, "%d", 0))
            .append(" ")
            .append(resources.getString(R.string.seconds))
        return sb.toString()
    }
    val hours = seconds / 3600
    val minutes = (seconds - hours * 3600) / 60
    if (hours > 0) {
        sb.append(String.format(locale, "%d", hours))
        sb.append(" ")
        sb.append(resources.getString(R.string.hours))
    }
    if (minutes > 0) {
        if (sb.isNotEmpty()) {
            sb.append(" ")
        }
        sb.append(String.format(locale, "%d", minutes))
        sb.append(" ")
        sb.append(resources.getString(R.string.minutes))
    }
    return sb.toString()
}

/**
 * With activeYear 0 the format with the year is always used. Otherwise the year is left out only
 * when the date falls in activeYear. The given calendar is changed.
 */
private fun formatDate(date: Date?, dfDate: SimpleDateFormat?, dfDateYearOpt: SimpleDateFormat?, activeYear: Int, calendar: Calendar): String {
    if (date == null) return ""
    calendar.time = date
    return if (activeYear == 0) {
        dfDateYearOpt!!.format(calendar.time)
    } else if (calendar.get(Calendar.YEAR) == activeYear) {
        dfDate!!.format(calendar.time)
    } else {
        dfDateYearOpt!!.format(calendar.time)
    }
}

/**
 * The time goes through TimeFormatter so that it follows the device's 12- or 24-hour setting. The
 * result is "date, time".
 */
fun Context.formatDateTime(date: Date?, dfDate: SimpleDateFormat?, dfDateYearOpt: SimpleDateFormat?, activeYear: Int, calendar: Calendar): String {
    if (date == null) return ""
    val dateString = formatDate(date, dfDate, dfDateYearOpt, activeYear, calendar)
    calendar.time = date
    val time = TimeFormatter.formatTime(this, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
    return "$dateString, $time"
}

/**
 * The offset is in milliseconds. Hours and minutes come from its absolute value, and the sign
 * comes from the original. For example, -19800000 gives hour 5 and minute 30, so the result is
 * "-05:30".
 */
fun formatGmtOffset(offset: Int, withSign: Boolean, locale: Locale?): String {
    val hour = abs(offset) / 3600000
    val minute = (abs(offset) - 3600000 * hour) / 60000
    val sb = StringBuilder()
    if (withSign) {
        sb.append(if (offset < 0) '-' else '+')
    }
    sb.append(String.format(locale, "%02d", hour)).append(":").append(String.format(locale, "%02d", minute))
    return sb.toString()
}

fun Context.formatGroupedNumber(value: Double): String {
    val locale = getCurrentLocale()

    // The pattern has no fraction digits, so the value is rounded with DecimalFormat's default
    // HALF_EVEN mode. For example, 1234567.5 gives "1,234,568" in English, and the grouping
    // separator comes from the locale.
    val formatter = NumberFormat.getInstance(locale) as DecimalFormat
    formatter.applyPattern("#,###")
    return formatter.format(value)
}

/**
 * The tint is the theme's colorControlNormal, or -1 when that attribute cannot be resolved.
 */
fun Context.getThemedDrawable(@DrawableRes resId: Int): Drawable? {
    return getTintedDrawable(resId, resolveThemeColor(R.attr.colorControlNormal))
}

/**
 * mutate gives the drawable its own state, so the tint does not spread to other users of the same
 * resource. The result is null when ResourcesCompat returns no drawable.
 */
fun Context.getTintedDrawable(@DrawableRes resId: Int, color: Int): Drawable? {
    val icon = ResourcesCompat.getDrawable(resources, resId, null) ?: return null
    val drawable = DrawableCompat.wrap(icon).mutate()
    drawable.setTint(color)
    return drawable
}

/**
 * Does nothing when the item or its icon is missing.
 */
fun Menu.tintMenuIcon(id: Int, color: Int) {
    val menuItem = this.findItem(id) ?: return
    val drawable = menuItem.icon ?: return
    drawable.mutate().setTint(color)
}

fun Context.getFullWeekdayNames(): Array<String> {
    return getWeekdayNames("EEEE")
}

fun Context.getShortWeekdayNames(): Array<String> {
    return getWeekdayNames("EEE")
}

/**
 * The order always starts on Monday, whatever the locale's first day of the week. A single
 * Calendar is moved to each day in turn, and the names use the current locale.
 */
private fun Context.getWeekdayNames(pattern: String): Array<String> {
    val cal = Calendar.getInstance()
    val df = SimpleDateFormat(pattern, getCurrentLocale())
    return arrayOf(
        formatWeekday(Calendar.MONDAY, df, cal),
        formatWeekday(Calendar.TUESDAY, df, cal),
        formatWeekday(Calendar.WEDNESDAY, df, cal),
        formatWeekday(Calendar.THURSDAY, df, cal),
        formatWeekday(Calendar.FRIDAY, df, cal),
        formatWeekday(Calendar.SATURDAY, df, cal),
        formatWeekday(Calendar.SUNDAY, df, cal)
    )
}

/**
 * Setting DAY_OF_WEEK moves the calendar to that weekday within its current week; only the weekday
 * name of the result is used.
 */
private fun formatWeekday(weekday: Int, df: SimpleDateFormat, calendar: Calendar): String {
    calendar[Calendar.DAY_OF_WEEK] = weekday
    return df.format(calendar.time)
}
