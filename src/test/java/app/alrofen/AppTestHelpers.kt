package app.alrofen

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import app.alrofen.database.DatabaseHelper
import app.alrofen.database.MyContentProvider
import app.alrofen.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.ThreadPoolExecutor

/** Shared by the tests: starting the app and adding data through the provider */
val app: Context get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

private var stateApp: Context? = null

/**
 * Starts each test from a fresh state (once, on first use in the test): drops the previous test's
 * DatabaseHelper and FileProvider folders left in statics, recreates the provider, and removes the previous
 * test's activities from AppCompat's list (so a night mode change doesn't recreate them).
 */
fun freshState() {
    if (stateApp === app) return
    DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    Robolectric.setupContentProvider(MyContentProvider::class.java, "app.alrofen.dbprovider")
    stateApp = app
}

/**
 * Runs the main thread until it settles (from startApp on, AsyncTask runs in place).
 * Loaders read on the real thread pool, so this also waits for them to finish: a task handed to a waiting
 * pool thread shows as active only once that thread wakes, hence the sleep before each look.
 */
fun idle() {
    val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
    do {
        ShadowLooper.idleMainLooper()
        val completed = pool.completedTaskCount
        do Thread.sleep(10) while (pool.activeCount > 0)
    } while (pool.completedTaskCount != completed || !ShadowLooper.shadowMainLooper().isIdle)
}

/** Starts MainActivity (onboarded by default) */
fun startApp(onboarded: Boolean = true, intent: Intent? = null): ActivityController<MainActivity> {
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    freshState()
    if (onboarded) prefs.edit().putBoolean("PREF_ONBOARDING_COMPLETED", true).commit()
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java))
    controller.setup().visible()
    idle()
    return controller
}

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/** Taps the key's row on the settings screen shown */
fun MainActivity.tapRow(key: String) {
    val list = (supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat).listView
    val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
    list.scrollToPosition(position); idle()
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick(); idle()
}

/** Saves a challenge and its steps to the provider and returns its id */
fun addChallenge(name: String, icon: String = "⭐", steps: List<Pair<String, Int>> = emptyList(),
                 reminderDays: String? = null, reminderTime: String? = null): Long {
    freshState()
    val values = ContentValues().apply {
        put("challenge_name", name); put("challenge_icon", icon)
        put("challenge_reminder_days", reminderDays); put("challenge_reminder_time", reminderTime)
    }
    val id = ContentUris.parseId(app.contentResolver.insert(MyContentProvider.CHALLENGES_URI, values)!!)
    steps.forEachIndexed { i, (stepName, seconds) ->
        app.contentResolver.insert(MyContentProvider.STEPS_URI, ContentValues().apply {
            put("step_challenge_id", id); put("step_name", stepName); put("step_icon", icon)
            put("step_seconds", seconds); put("step_order", i + 1)
        })
    }
    return id
}

/** Saves a history row for a completed run (reason 1) */
fun addPlay(challengeId: Long, date: String, seconds: Int, points: Int = 10) {
    freshState()
    app.contentResolver.insert(MyContentProvider.HISTORY_URI, ContentValues().apply {
        put("history_date", date); put("history_reason", 1); put("history_reason_amount", 0)
        put("history_challenge_id", challengeId); put("history_seconds", seconds)
        put("history_points", points); put("history_archived", 0)
    })
}

/** The text shown (from the view hierarchy) */
fun View.texts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
