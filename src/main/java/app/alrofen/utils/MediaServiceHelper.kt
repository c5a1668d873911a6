package app.alrofen.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import app.analytics.getCurrentLocale

/**
 * Helper that plays and stops the voice message (TextToSpeech) when a step timer ends
 *
 * ReminderActionHandler starts playback; PlayChallengeFragment stops it when the challenge ends
 */
object MediaServiceHelper {
    private const val UTTERANCE_ID = "app.alrofen.STEP_TIMER_VOICE"

    // The engine that speaks now, or null; only touched on the main thread.
    private var textToSpeech: TextToSpeech? = null

    // The broadcast kept alive while speaking; finished once when playback ends.
    private var pendingResult: BroadcastReceiver.PendingResult? = null

    /**
     * Speaks the message (stopping any current playback first)
     *
     * @param pendingResult Broadcast result kept until speaking ends (null if none)
     */
    fun startPlayback(context: Context, message: String, pendingResult: BroadcastReceiver.PendingResult?) {
        stopPlayback(context)
        this.pendingResult = pendingResult

        val appContext = context.applicationContext
        var engine: TextToSpeech? = null
        engine = TextToSpeech(appContext) { status ->
            val current = engine
            if (status != TextToSpeech.SUCCESS) {
                // A failed engine may report while it is still being constructed (current null).
                if (current == null || current === textToSpeech) finishPendingResult()
                return@TextToSpeech
            }
            // A later start or a stop may have replaced this engine before it was ready.
            if (current == null || current !== textToSpeech) return@TextToSpeech
            // The message was built in the app language, so it is spoken in that language.
            current.language = appContext.getCurrentLocale()
            current.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}

                override fun onDone(utteranceId: String?) {
                    finishPendingResult()
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    finishPendingResult()
                }
            })
            if (current.speak(message, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID) != TextToSpeech.SUCCESS) {
                finishPendingResult()
            }
        }
        textToSpeech = engine
    }

    /**
     * Stops the current voice and releases the speech engine
     */
    fun stopPlayback(context: Context) {
        val engine = textToSpeech
        textToSpeech = null
        if (engine != null) {
            engine.stop()
            engine.shutdown()
        }
        finishPendingResult()
    }

    /** Finishes the kept broadcast, only once */
    @Synchronized
    private fun finishPendingResult() {
        val result = pendingResult ?: return
        pendingResult = null
        result.finish()
    }
}
