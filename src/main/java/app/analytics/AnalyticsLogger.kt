/*
 * Sends two kinds of events to Firebase Analytics, each carrying the caller's string under the
 * content_type parameter; both public methods pass through one private helper that looks up the
 * Firebase instance on every call.
 */
package app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import androidx.core.os.bundleOf

object AnalyticsLogger {

    private fun logEvent(context: Context, eventName: String, properties: Bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, properties)
    }

    fun logAction(context: Context, action: String) {
        logEvent(context, "alrofen_action", bundleOf(
                        "content_type" to action))
    }

    fun logShare(context: Context, item: String) {
        logEvent(context, "share", bundleOf(
                        "content_type" to item))
    }
}
