package app.alrofen.reminder

import android.content.Context
import android.os.AsyncTask

/**
 * When the reminder alarm fires, posts the due challenges' notifications in the background.
 *
 * After the notifications, ChallengeReminder sets the next alarm.
 */
class BackgroundReminderTask(context: Context) : AsyncTask<Unit, Void, Unit>() {
	// The application context outlives the receiver that starts this task.
	private val taskAppContext = context.applicationContext

	override fun doInBackground(vararg params: Unit?): Unit? {
		// Queries the provider, posts one notification per due challenge and then reschedules.
		scheduleReminders(taskAppContext)
		return null
	}
}
