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

/** テスト共通: アプリの起動とプロバイダー経由のデータ投入 */
val app: Context get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

private var stateApp: Context? = null

/**
 * テストごとに新しい状態で始める（テスト内の最初の利用時に一度だけ）: static に残る前のテストの
 * DatabaseHelper と FileProvider のフォルダを捨ててプロバイダーを作り直し、前のテストの
 * アクティビティを AppCompat の一覧から外す（夜間モード変更で作り直されないように）。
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
 * メインスレッドを落ち着くまで回す（AsyncTask は startApp 以降その場で実行される）。
 * ローダーは本物のスレッドプールで読むので、その終わりも待つ。
 */
fun idle() = repeat(3) {
    ShadowLooper.idleMainLooper()
    val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
    while (pool.activeCount > 0 || pool.queue.isNotEmpty()) Thread.sleep(5)
}.also { ShadowLooper.idleMainLooper() }

/** MainActivity を起動（onboarding 済みが既定） */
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

/** チャレンジと手順をプロバイダーに保存し、その id を返す */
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

/** 完了した実行 (reason 1) の履歴行を保存する */
fun addPlay(challengeId: Long, date: String, seconds: Int, points: Int = 10) {
    freshState()
    app.contentResolver.insert(MyContentProvider.HISTORY_URI, ContentValues().apply {
        put("history_date", date); put("history_reason", 1); put("history_reason_amount", 0)
        put("history_challenge_id", challengeId); put("history_seconds", seconds)
        put("history_points", points); put("history_archived", 0)
    })
}

/** 表示中の文字（ビュー階層から） */
fun View.texts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
