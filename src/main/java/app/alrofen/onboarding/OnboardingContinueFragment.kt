/*
 * Shows one onboarding step and, when its button is tapped, replaces itself with
 * OnboardingDoneFragment in the activity's container. The hosting activity is captured in
 * onCreate, before any view exists. Views are looked up in onViewCreated, and only then are the
 * insets listener and click listener attached, because both read the fields that bindViews fills.
 * The navigation goes through the activity's fragment manager, so the new screen takes the same
 * container this fragment was placed in.
 */
package app.alrofen.onboarding

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import app.alrofen.R

class OnboardingContinueFragment : Fragment() {

    /**
     * Set once in onCreate. openNextStep needs it to reach the activity's fragment manager instead
     * of this fragment's child manager.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var continueButton: Button

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboardingContinue_main)
        continueButton = view.findViewById(R.id.onboardingContinue_next)
    }

    /**
     * addToBackStack(null) records the replace, so pressing Back reverses it and brings this
     * screen back.
     */
    private fun openNextStep() {
        val newFragment = OnboardingDoneFragment()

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
     * Each margin is a system inset plus a fixed gap. For example, with a left inset of 0 and a
     * distance_gap of 16 px, the left margin becomes 16. Including ime() makes the bottom margin
     * grow while the keyboard is shown. The cast needs the parent layout to give mainLayout
     * margin-capable params.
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

        // Returning CONSUMED stops the insets from reaching the children of mainLayout, so they do
        // not pad themselves again.
        return WindowInsetsCompat.CONSUMED
    }

    private fun setupButton() {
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
        return inflater.inflate(R.layout.section_onboarding_continue, container, false)
    }

    /**
     * bindViews must run first, since applyInsets and setupButton read the lateinit views it
     * assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        applyInsets()
        setupButton()
    }

}
