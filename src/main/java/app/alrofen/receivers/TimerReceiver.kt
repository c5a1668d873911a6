/*
 * Routes timer broadcasts to ReminderActionHandler.onReceive under a fixed timer-expired action
 * and, unlike the other receivers, forwards the intent's extras Bundle, possibly null, as
 * timerExtras.
 */
package app.alrofen.receivers

import app.alrofen.alarm.ReminderActionHandler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TimerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ReminderActionHandler.onReceive(
            receiver = this,
            ctx = context,
            action = "app.alrofen.ACTION_TIMER_EXPIRED",
            timerExtras = intent.extras
        )
    }
}
