// Stand-in for com.google.firebase:firebase-analytics (FirebaseAnalytics), which is not served
// here: only the calls the app makes (getInstance, logEvent), and each event goes to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Stand-in for Firebase Analytics. Only writes event names and parameters to the log; sends nothing.
 */
class FirebaseAnalytics private constructor() {

    /** Records one event (to the log) */
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.joinToString(", ") { key -> "$key=${params.get(key)}" } ?: ""
        Log.d(TAG, "$name {$text}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @Volatile
        private var instance: FirebaseAnalytics? = null

        /** Returns the app's single instance */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics {
            return instance ?: synchronized(this) {
                instance ?: FirebaseAnalytics().also { instance = it }
            }
        }
    }
}
