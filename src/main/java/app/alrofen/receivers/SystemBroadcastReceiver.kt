/*
 * Hands system broadcasts to ReminderActionHandler.onReceive under the intent's own action, which
 * may be null; the intent's extras are dropped and timerExtras is always null.
 */
package app.alrofen.receivers

import app.alrofen.alarm.ReminderActionHandler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SystemBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        ReminderActionHandler.onReceive(
            receiver = this,
            ctx = context,
            action = intent.action,
            timerExtras = null
        )
    }
}
