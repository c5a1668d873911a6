/*
 * Shows the step after OnboardingContinueFragment and, when its button is tapped, swaps in
 * OnboardingEndFragment in the activity's container with a fade. The activity reference is
 * captured in onCreate. The root and button views are looked up in onViewCreated before the insets
 * and click listeners use them. The window-insets handler keeps the root layout clear of the
 * system bars, display cutout and keyboard by rewriting its margins whenever new insets arrive.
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

class OnboardingDoneFragment : Fragment() {

    /**
     * Filled in onCreate through requireActivity(), which throws if the fragment is not attached.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var continueButton: Button

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboardingDone_main)
        continueButton = view.findViewById(R.id.onboardingDone_next)
    }

    /**
     * The transaction is added to the back stack, so Back returns from the finish screen to this
     * step and does not leave the activity.
     */
    private fun openFinishScreen() {
        val newFragment = OnboardingEndFragment()

        // OnboardingEndFragment is placed into the container of the hosting activity.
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
     * The listener can fire many times, for example when the keyboard opens or closes. Each call
     * overwrites all four margins from the current insets, so offsets do not build up. As an
     * example, a bottom inset of 48 px with a distance_gap_medium of 24 px gives a bottom margin
     * of 72.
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

        // CONSUMED keeps views below mainLayout from also applying these insets.
        return WindowInsetsCompat.CONSUMED
    }

    private fun setupButton() {
        continueButton.setOnClickListener { onContinueClick(it) }
    }

    private fun onContinueClick(v: View) {
        openFinishScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.section_onboarding_done, container, false)
    }

    /**
     * The order matters: the views must be bound before listeners that reference them are set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        applyInsets()
        setupButton()
    }

}
