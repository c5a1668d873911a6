package app.alrofen.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.alrofen.reminder.createNotificationChannels
import app.alrofen.reminder.runTask
import app.alrofen.utils.MediaServiceHelper

/**
 * Handles broadcasts received by the three receivers (reminder, step timer, system notifications)
 *
 * - Reminder alarm: notifies about challenges that are due
 * - Step timer end: alerts by vibration and voice, per the settings
 * - Boot, time change, etc.: sets the reminder alarm again
 */
object ReminderActionHandler {
    private const val ACTION_REMINDER_NOTIFICATION = "app.alrofen.ACTION_REMINDER_NOTIFICATION"
    private const val ACTION_TIMER_EXPIRED = "app.alrofen.ACTION_TIMER_EXPIRED"

    // Extras put by PlayChallengeFragment.scheduleStepAlarm.
    private const val PARAM_PLAY_VIBRATION = "PLAY_VIBRATION"
    private const val PARAM_PLAY_VOICE = "PLAY_VOICE"
    private const val PARAM_VOICE_MESSAGE = "VOICE_MESSAGE"

    // Two short pulses: wait 0 ms, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
    private val VIBRATION_PATTERN = longArrayOf(0, 300, 200, 300)

    /**
     * Dispatches the broadcast by its type
     */
    fun onReceive(receiver: BroadcastReceiver, ctx: Context, action: String?, timerExtras: Bundle?) {
        when (action) {
            // Posts the due notifications in the background; that task sets the next alarm.
            ACTION_REMINDER_NOTIFICATION -> runTask(ctx, 1)
            ACTION_TIMER_EXPIRED -> onTimerExpired(receiver, ctx, timerExtras)
            // Alarms are lost on reboot and app update, and a clock or zone change moves the
            // wall-clock slot, so the next alarm is computed again.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> runTask(ctx, 0)
            // Channel names follow the language.
            Intent.ACTION_LOCALE_CHANGED -> createNotificationChannels(ctx)
        }
    }

    /**
     * Signals a step timeout by vibration and voice
     */
    private fun onTimerExpired(receiver: BroadcastReceiver, ctx: Context, timerExtras: Bundle?) {
        if (timerExtras == null) return

        if (timerExtras.getBoolean(PARAM_PLAY_VIBRATION, false)) {
            vibrate(ctx)
        }

        val message = timerExtras.getString(PARAM_VOICE_MESSAGE)
        if (timerExtras.getBoolean(PARAM_PLAY_VOICE, false) && !message.isNullOrEmpty()) {
            // The broadcast is kept alive until the message has been spoken, so the process is
            // not dropped while the app is in the background.
            MediaServiceHelper.startPlayback(ctx, message, receiver.goAsync())
        }
    }

    /** Vibrates twice briefly with the device's default vibrator */
    private fun vibrate(ctx: Context) {
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (!vibrator.hasVibrator()) return
        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1))
    }
}
