package app.alrofen.onboarding

import L.D0_2
import L.c0_2
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Third onboarding screen. Continue opens OnboardingDoneFragment.
 */
class OnboardingContinueFragment : Fragment() {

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

    private fun openNextStep() {
        val newFragment = OnboardingDoneFragment()

        // The next screen is placed into main_mainContainer of the hosting activity.
        activityContext.p0()
                .r()
                .r(4099)
                .o(R.id.main_mainContainer, newFragment, null)
                .f(null)
                .g()
    }

    private fun applyInsets() {
        c0_2.D0(mainLayout) { v, insets ->
            applyInsetMargins(v, insets)
        }
    }

    private fun applyInsetMargins(v: View, windowInsets: D0_2): D0_2 {
        val allInsets = windowInsets.f(D0_2.l_2.e()
                or D0_2.l_2.a()
                or D0_2.l_2.b())
        // This cast requires MarginLayoutParams from the parent of mainLayout.
        val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams

        layoutParams.topMargin = allInsets.b
        // The bottom margin is the inset plus distance_gap_medium, while the top gets the inset
        // alone. For example, 30 + 16 gives 46 px.
        layoutParams.bottomMargin = allInsets.d + resources.getDimensionPixelSize(R.dimen.distance_gap_medium)
        layoutParams.leftMargin = allInsets.a + resources.getDimensionPixelSize(R.dimen.distance_gap)
        layoutParams.rightMargin = allInsets.c + resources.getDimensionPixelSize(R.dimen.distance_gap)

        // Reassigning the params requests a layout so the margins take effect.
        mainLayout.layoutParams = layoutParams

        return D0_2.b
    }

    private fun setupButton() {
        continueButton.setOnClickListener { onContinueClick(it) }
    }

    private fun onContinueClick(v: View) {
        openNextStep()
    }

    /**
     * The click handler reads activityContext, which is assigned only here.
     */
    override fun S0(savedInstanceState: Bundle?) {
        super.S0(savedInstanceState)
        captureActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.section_onboarding_continue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // bindViews must run before applyInsets and setupButton, which read its lateinit fields.
        bindViews(view)
        applyInsets()
        setupButton()
    }

}
