/*
 * This is the first onboarding screen. It offers two paths: start, which logs "onboarding_start"
 * and replaces this fragment with OnboardingMessageFragment, and skip, which logs
 * "onboarding_skip" and hands control to the hosting activity through OnboardingListener. The
 * activity is captured in onCreate and used both as the analytics context and as the source of the
 * fragment manager. The views are bound in onViewCreated, then the insets handler, title text and
 * both click listeners are set up. Insets from the system bars, display cutout and keyboard become
 * margins on the root layout.
 */
package app.alrofen.onboarding

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import app.alrofen.R
import app.analytics.AnalyticsLogger

class OnboardingWelcomeFragment : Fragment() {

    /**
     * Serves three roles: the context for AnalyticsLogger, the owner of the fragment manager used
     * for navigation, and the object cast to OnboardingListener when skipping.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var titleView: TextView
    private lateinit var okButton: Button
    private lateinit var skipButton: Button

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboardingWelcome_main)
        titleView = view.findViewById(R.id.onboardingWelcome_title)
        okButton = view.findViewById(R.id.onboardingWelcome_ok)
        skipButton = view.findViewById(R.id.onboardingWelcome_skip)
    }

    /**
     * The start event is logged before the transaction is committed, so it is recorded even if the
     * navigation later fails. The transaction is added to the back stack, so Back returns to this
     * welcome screen.
     */
    private fun startOnboarding() {
        AnalyticsLogger.logAction(activityContext, "onboarding_start")

        val newFragment = OnboardingMessageFragment()

        // The next screen is placed into the container of the hosting activity.
        activityContext.supportFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.container, newFragment, null)
                .addToBackStack(null)
                .commit()
    }

    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            applyInsetMargins(v, insets)
        }
    }

    /**
     * Example: with a right inset of 0 and a distance_gap of 16 px, the right margin is 16. With a
     * cutout inset of 40 px on the right, the margin becomes 56. Every call recomputes all four
     * margins from scratch.
     */
    private fun applyInsetMargins(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val allInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime())
        val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams

        layoutParams.topMargin = allInsets.top
        layoutParams.bottomMargin = allInsets.bottom + resources.getDimensionPixelSize(R.dimen.distance_gap_medium)
        layoutParams.leftMargin = allInsets.left + resources.getDimensionPixelSize(R.dimen.distance_gap)
        layoutParams.rightMargin = allInsets.right + resources.getDimensionPixelSize(R.dimen.distance_gap)

        mainLayout.layoutParams = layoutParams

        // CONSUMED keeps the same insets from being applied again by views inside mainLayout.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * The title comes from onboarding_welcome with the app name as its format argument. Each
     * button is routed to a separate handler: ok starts the flow and skip leaves it.
     */
    private fun setupContent() {
        titleView.text = String.format(getString(R.string.onboarding_welcome), getString(R.string.common_app_name))
        okButton.setOnClickListener { onStartClick(it) }
        skipButton.setOnClickListener { onSkipClick(it) }
    }

    private fun onSkipClick(v: View) {
        skipOnboarding()
    }

    /**
     * Skipping does not touch the fragment manager. Whatever happens next is up to the activity's
     * onOnboardingSkipped.
     */
    private fun skipOnboarding() {
        // The hosting activity must implement OnboardingListener. Otherwise the cast below throws
        // after the skip event has already been logged.
        AnalyticsLogger.logAction(activityContext, "onboarding_skip")

        (activityContext as OnboardingListener).onOnboardingSkipped()
    }

    private fun onStartClick(v: View?) {
        startOnboarding()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.section_onboarding_welcome, container, false)
    }

    /**
     * bindViews must run first, because setupContent and applyInsets read the views it assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        applyInsets()
        setupContent()
    }

}
