/*
 * Shows a full-screen reminder for one challenge that can appear over the lock screen and turn the
 * screen on. onCreate copies the challenge id, name and icon from the launching intent into fields
 * and applies theme, cutout and edge-to-edge settings before the window content exists. It then
 * inflates the layout, binds the views, and wires insets, buttons and texts, in that order. Both
 * buttons end in cancelNotification, which cancels the notification keyed by the challenge id and
 * finishes the activity. The open button first restarts MainActivity in a fresh task with the same
 * challenge extras.
 */
package app.alrofen.reminders

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager
import app.alrofen.R
import app.alrofen.main.MainActivity
import common.DisplayCutoutUtils
import app.analytics.localizedContext

class ReminderFullScreenActivity : AppCompatActivity() {
    /**
     * Stays 0 when the CHALLENGE_ID extra is absent; cancelNotification also uses it, truncated to
     * Int, as the notification id.
     */
    private var challengeId = 0L
    private var challengeName: String? = null
    private var challengeIcon: String? = null

    private lateinit var mainLayout: View
    private lateinit var iconView: TextView
    private lateinit var titleView: TextView
    private lateinit var openChallengeButton: Button
    private lateinit var closeScreenButton: Button

    private fun readIntentExtras() {
        // With no intent the activity finishes and the fields keep their defaults; onCreate still
        // continues after this return.
        val incoming = intent ?: run {
            finish()
            return
        }
        challengeId = incoming.getLongExtra("CHALLENGE_ID", 0)
        challengeName = incoming.getStringExtra("CHALLENGE_NAME")
        challengeIcon = incoming.getStringExtra("CHALLENGE_ICON")
    }

    private fun applyTheme() {
        // Stored values 0 to 4 each pick a full-screen theme variant; any other value makes no
        // setTheme call, so the theme the activity already has stays. This runs before
        // super.onCreate so the theme is in place before any view is created.
        when (PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_THEME_COLOR", 0)) {
            0 -> setTheme(R.style.AppTheme_FullScreen)
            1 -> setTheme(R.style.AppTheme_Mono_FullScreen)
            2 -> setTheme(R.style.AppTheme_Orange_FullScreen)
            3 -> setTheme(R.style.AppTheme_Green_FullScreen)
            4 -> setTheme(R.style.AppTheme_Light_FullScreen)
        }
    }

    private fun applyCutoutMode() {
        // API 30 and up passes ALWAYS, API 28 and 29 pass DEFAULT, and older versions skip the
        // call.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> DisplayCutoutUtils.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> DisplayCutoutUtils.setCutoutMode(window.attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT)
        }
    }

    private fun showOverLockscreen() {
        // API 27 and up uses the activity methods and asks the keyguard to dismiss with no
        // callback; older versions fall back to the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }
    }

    private fun bindViews() {
        mainLayout = findViewById(R.id.main_layout)
        iconView = findViewById(R.id.challenge_icon_text)
        titleView = findViewById(R.id.challenge_title_text)
        openChallengeButton = findViewById(R.id.open_challenge_button)
        closeScreenButton = findViewById(R.id.close_screen_button)
    }

    private fun bindTexts() {
        iconView.text = challengeIcon
        titleView.text = String.format(getString(R.string.challenge_button_title), challengeName)
    }

    private fun setupClickListeners() {
        openChallengeButton.setOnClickListener { onOpenClick(it) }
        closeScreenButton.setOnClickListener { onCloseClick(it) }
    }

    private fun setupInsets() {
        // Sets margins on mainLayout so its content clears the system bars, the cutout and the
        // keyboard. The top margin takes the inset alone; the other sides add the inset to a fixed
        // dimension. For example, a 16px bottom_button_margin plus a 48px bar inset gives a 64px
        // bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val systemInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            (mainLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = systemInsets.top
                bottomMargin = resources.getDimensionPixelSize(R.dimen.bottom_button_margin) + systemInsets.bottom
                leftMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + systemInsets.left
                rightMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) + systemInsets.right
            }.also { mainLayout.layoutParams = it }
            // Returning CONSUMED keeps these insets from reaching child views, so they are not
            // applied a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read first. Theme and cutout settings must come before super.onCreate and
        // setContentView. bindViews must come before the three setup calls, because they touch
        // lateinit views that would throw if still unset.
        readIntentExtras()
        applyTheme()
        applyCutoutMode()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        showOverLockscreen()
        setContentView(R.layout.activity_challange_full_screen)
        bindViews()
        setupInsets()
        setupClickListeners()
        bindTexts()
    }

    private fun openChallenge() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards the existing task so MainActivity becomes its root,
        // and the forwarded extras tell it which challenge dashboard to open.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("OPEN_CHALLENGE_DASHBOARD", true)
        intent.putExtra("CHALLENGE_ID", challengeId)
        intent.putExtra("CHALLENGE_NAME", challengeName)
        intent.putExtra("CHALLENGE_ICON", challengeIcon)
        startActivity(intent)
    }

    private fun cancelNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(challengeId.toInt())

        finish()
    }

    private fun onOpenClick(view: View) {
        // startActivity runs before cancelNotification calls finish, so MainActivity is launched
        // before this screen closes.
        openChallenge()
        cancelNotification()
    }

    private fun onCloseClick(view: View) {
        cancelNotification()
    }

    override fun attachBaseContext(base: Context) {
        // Resources and strings resolve through the context that localizedContext returns, not
        // through the raw base context.
        super.attachBaseContext(base.localizedContext())
    }
}
