package app.alrofen.utils

import android.content.Context
import android.content.res.ColorStateList
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import app.analytics.formatElapsed
import app.analytics.resolveThemeColor

/**
 * A TextView that shows the elapsed time (or a countdown's time left) as android.widget.Chronometer
 * does; usable from XML layouts.
 * base is a SystemClock.elapsedRealtime() time: the start when counting up, the end when counting
 * down. Between start() and stop() the text is updated about once a second, each time calling the
 * callback's onTick(). A countdown past 0 turns the text to the error colour.
 */
class MyChronometer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : TextView(context, attrs, defStyleAttr) {

    /**
     * Called each time the text is updated.
     */
    interface TickListener {
        fun onTick()
    }

    /**
     * The base time (elapsedRealtime). Setting it restores the text colour and updates the text.
     */
    var base: Long = SystemClock.elapsedRealtime()
        set(value) {
            field = value
            // A new base starts a new count, so any overtime colour from the previous one goes.
            setTextColor(normalColors)
            updateText(SystemClock.elapsedRealtime())
        }

    /**
     * When true, shows the time left until base.
     */
    var countDown: Boolean = false
        set(value) {
            field = value
            updateText(SystemClock.elapsedRealtime())
        }

    var callback: TickListener? = null

    // The colours from the layout, put back whenever a new base is set.
    private val normalColors: ColorStateList = textColors
    // The theme's error colour marks a countdown that ran past its end.
    private val overtimeColor: Int = context.resolveThemeColor(com.google.android.material.R.attr.colorError)

    private var started = false
    private var visible = false
    private var running = false

    private val tickRunnable = object : Runnable {
        override fun run() {
            if (running) {
                updateText(SystemClock.elapsedRealtime())
                callback?.onTick()
                postDelayed(this, 1000)
            }
        }
    }

    init {
        updateText(SystemClock.elapsedRealtime())
    }

    /**
     * Starts timing. The text updates at once, then about once a second.
     */
    fun start() {
        started = true
        updateRunning()
    }

    /**
     * Stops timing. The text keeps its last value.
     */
    fun stop() {
        started = false
        updateRunning()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        visible = false
        updateRunning()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        visible = visibility == View.VISIBLE
        updateRunning()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateRunning()
    }

    /**
     * Keeps updating only while started and shown.
     */
    private fun updateRunning() {
        val shouldRun = visible && started && isShown
        if (shouldRun == running) {
            return
        }
        if (shouldRun) {
            updateText(SystemClock.elapsedRealtime())
            callback?.onTick()
            postDelayed(tickRunnable, 1000)
        } else {
            removeCallbacks(tickRunnable)
        }
        running = shouldRun
    }

    /**
     * Shows the elapsed (or remaining) time as "MM:SS" / "H:MM:SS". Time left past 0 is shown
     * as a negative value.
     */
    private fun updateText(now: Long) {
        var millis = if (countDown) base - now else now - base
        val negative = millis < 0
        if (negative) {
            millis = -millis
        }
        // Whole seconds, truncated toward zero, as android.widget.Chronometer shows them.
        val seconds = (millis / 1000).toInt()
        // A plain String, so callers can read getText() back as a String.
        val text = if (negative && seconds > 0) "-" + formatElapsed(seconds) else formatElapsed(seconds)
        setText(text)
        if (countDown && negative && seconds > 0) {
            setTextColor(overtimeColor)
        }
    }
}
