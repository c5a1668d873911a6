/*
 * Forwards every reminder broadcast to ReminderActionHandler.onReceive, passing this receiver and
 * its context with a fixed reminder-notification action and no timer extras, so the incoming
 * intent's contents are never read.
 */
package app.alrofen.receivers

import app.alrofen.alarm.ReminderActionHandler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ReminderActionHandler.onReceive(
            receiver = this,
            ctx = context,
            action = "app.alrofen.ACTION_REMINDER_NOTIFICATION",
            timerExtras = null
        )
    }
}
