package app.alrofen.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.analytics.formatElapsed

/**
 * android.widget.Chronometer と同じように経過時間（またはカウントダウンの残り時間）を表示する
 * TextView。XML レイアウトから使える。
 * base は SystemClock.elapsedRealtime() 基準の時刻で、カウントアップでは開始時刻、カウントダウンでは
 * 終了時刻を表す。start() から stop() までの間、約 1 秒ごとに表示を更新し、そのたびに
 * callback の onTick() を呼ぶ。カウントダウンが 0 を過ぎると文字色をエラー色に変える。
 */
class MyChronometer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : TextView(context, attrs, defStyleAttr) {

    /**
     * 表示が更新されるたびに呼ばれるリスナー。
     */
    interface TickListener {
        fun onTick()
    }

    /**
     * 基準時刻（elapsedRealtime）。設定すると文字色を元に戻し、表示をすぐに更新する。
     */
    var base: Long = SystemClock.elapsedRealtime()
        set(value) {
            field = value
            // A new base starts a new count, so any overtime colour from the previous one goes.
            setTextColor(normalColors)
            updateText(SystemClock.elapsedRealtime())
        }

    /**
     * true のとき base までの残り時間を表示する。
     */
    var countDown: Boolean = false
        set(value) {
            field = value
            updateText(SystemClock.elapsedRealtime())
        }

    var callback: TickListener? = null

    // The colours from the layout, put back whenever a new base is set.
    private val normalColors: ColorStateList = textColors
    private val overtimeColor: Int = resolveOvertimeColor(context)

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
     * 計時を開始する。表示はすぐに更新され、以後約 1 秒ごとに更新される。
     */
    fun start() {
        started = true
        updateRunning()
    }

    /**
     * 計時を止める。表示は最後の値のまま残る。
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
     * 開始済みで画面に見えている間だけ更新を続ける。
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
     * 経過時間（または残り時間）を "MM:SS" / "H:MM:SS" で表示する。0 を過ぎた残り時間は
     * 負の値として表示する。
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

    private fun resolveOvertimeColor(context: Context): Int {
        val typedValue = TypedValue()
        // The theme's error colour marks a countdown that ran past its end.
        return if (context.theme.resolveAttribute(com.google.android.material.R.attr.colorError, typedValue, true)) {
            typedValue.data
        } else {
            Color.RED
        }
    }
}
