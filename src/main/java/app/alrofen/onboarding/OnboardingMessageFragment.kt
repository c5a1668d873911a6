/*
 * Shows an onboarding message built from a format string that takes the app name. Its continue
 * button replaces this fragment with OnboardingContinueFragment. The activity is captured in
 * onCreate. The views are bound in onViewCreated, and after that the insets listener, message text
 * and click listener are set up. Margins on the root layout follow the window insets each time
 * they change, with fixed gaps added on the sides and bottom.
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

class OnboardingMessageFragment : Fragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    /**
     * Receives the formatted message in setupContent, so it must be bound before that runs.
     */
    private lateinit var messageView: TextView
    private lateinit var continueButton: Button

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboardingMessage_main)
        messageView = view.findViewById(R.id.onboardingMessage_text)
        continueButton = view.findViewById(R.id.onboardingMessage_continue)
    }

    /**
     * The replace goes into the activity's container and is added to the back stack, so Back from
     * the next step shows this message again.
     */
    private fun openNextStep() {
        val newFragment = OnboardingContinueFragment()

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
     * Insets from the system bars, display cutout and keyboard are merged into one value before
     * they are applied. For example, if the system bars report a top of 24 px and the cutout a top
     * of 32 px, the top margin is 32. The sides and bottom add distance_gap and
     * distance_gap_medium on top of the inset.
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

        // Consuming the insets here means child views never see them and do not add their own
        // padding.
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * String.format fills the placeholders in onboarding_message with common_app_name. The text is
     * set again each time the view is created, so it follows the current resources.
     */
    private fun setupContent() {
        messageView.text =
                String.format(getString(R.string.onboarding_message), getString(R.string.common_app_name))

        continueButton.setOnClickListener { onContinueClick(it) }
    }

    private fun onContinueClick(v: View) {
        openNextStep()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.section_onboarding_message, container, false)
    }

    /**
     * setupContent uses messageView and continueButton, so it must come after bindViews.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        applyInsets()
        setupContent()
    }

}
