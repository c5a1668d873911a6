package app.alrofen.reminder

import android.content.Context
import android.os.AsyncTask
import task.TaskParams

/**
 * リマインダーのアラーム発火時に、期限の来たチャレンジの通知をバックグラウンドで出すタスク
 *
 * 通知の後、ChallengeReminder が次のアラームを設定し直す
 */
class BackgroundReminderTask(context: Context) : AsyncTask<TaskParams, Void, TaskParams>() {
    // The application context outlives the receiver that starts this task.
    private val taskAppContext = context.applicationContext

    override fun doInBackground(vararg params: TaskParams?): TaskParams? {
        // Queries the provider, posts one notification per due challenge and then reschedules.
        scheduleReminders(taskAppContext)
        return null
    }
}
