// Stand-in for com.google.firebase:firebase-analytics (FirebaseAnalytics), which is not served
// here: only the calls the app makes (getInstance, logEvent), and each event goes to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Firebase Analytics の代替。イベント名とパラメータをログに書き出すだけで、送信はしない。
 */
class FirebaseAnalytics private constructor() {

    /** イベントを1件記録する（ログ出力） */
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.joinToString(", ") { key -> "$key=${params.get(key)}" } ?: ""
        Log.d(TAG, "$name {$text}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @Volatile
        private var instance: FirebaseAnalytics? = null

        /** アプリで1つのインスタンスを返す */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            return instance ?: synchronized(this) {
                instance ?: FirebaseAnalytics().also { instance = it }
            }
        }
    }
}
