/*
 * Holds top-level helpers for reminders: running the reminder check, restoring alarms, setting
 * exact alarms and creating the two notification channels. ChallengeReminder ends every check with
 * runTask 0, which lands in restoreAlarms.
 */
package app.alrofen.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import app.analytics.localizedContext
import app.alrofen.R

/**
 * A fresh ChallengeReminder is built per call, so no state carries over between checks.
 */
fun scheduleReminders(context: Context) {
	ChallengeReminder(context).checkReminders()
}

fun restoreAlarms(context: Context) {
	ReminderScheduler(context).reschedule()
}

/**
 * Task 0 restores alarms and task 1 runs the background task; any other value does nothing.
 */
fun runTask(context: Context, task: Int) {
	when (task) {
		0 -> restoreAlarms(context)
		1 -> BackgroundReminderTask(context).execute()
	}
}

/**
 * alarm is wall-clock milliseconds, as RTC_WAKEUP needs. From API 31 it is set only when exact
 * alarms are allowed; otherwise nothing is scheduled.
 */
fun scheduleExactAlarm(context: Context, alarm: Long, pendingIntent: PendingIntent) {
	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
		alarmManager.setExactAndAllowWhileIdle(
			AlarmManager.RTC_WAKEUP, alarm,
			pendingIntent
		)
	} else if (alarmManager.canScheduleExactAlarms()) {
		alarmManager.setExactAndAllowWhileIdle(
			AlarmManager.RTC_WAKEUP, alarm,
			pendingIntent
		)
	}
}

fun cancelAlarm(context: Context, pendingIntent: PendingIntent) {
	val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
	alarmManager.cancel(pendingIntent)
}

/**
 * Channel names come from the localized context. "00002000" gets high importance with vibration
 * and lights, while "00009000" is low importance and silent, with no badge and no lights.
 */
fun createNotificationChannels(context: Context) {
	val localizedContext = context.localizedContext()
	createChallengeChannel(localizedContext)
	createReminderChannel(localizedContext)
}

private fun createChallengeChannel(context: Context) {
	val name = context.getString(R.string.channel_alrofen)
	val importance = NotificationManager.IMPORTANCE_HIGH
	val channel = NotificationChannel("00002000", name, importance)
	channel.enableVibration(true)
	channel.enableLights(true)
	val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	notificationManager.createNotificationChannel(channel)
}

private fun createReminderChannel(context: Context) {
	val name = context.getString(R.string.title_reminder)
	val importance = NotificationManager.IMPORTANCE_LOW
	val channel = NotificationChannel("00009000", name, importance)
	channel.setSound(null, null)
	channel.vibrationPattern = null
	channel.setShowBadge(false)
	channel.enableLights(false)
	channel.lightColor = Color.WHITE
	val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	notificationManager.createNotificationChannel(channel)
}
