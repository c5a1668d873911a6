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
 * Fourth onboarding screen. Continue opens OnboardingEndFragment.
 */
class OnboardingDoneFragment : Fragment() {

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

    private fun openFinishScreen() {
        val newFragment = OnboardingEndFragment()

        // OnboardingEndFragment is placed into main_mainContainer of the hosting activity.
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
        // The parent of mainLayout must provide MarginLayoutParams, or this cast throws.
        val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams

        layoutParams.topMargin = allInsets.b
        // Sides and bottom add a gap to the inset, while the top does not. For example, a 20 px
        // inset plus a 12 px distance_gap gives a 32 px side margin.
        layoutParams.bottomMargin = allInsets.d + resources.getDimensionPixelSize(R.dimen.distance_gap_medium)
        layoutParams.leftMargin = allInsets.a + resources.getDimensionPixelSize(R.dimen.distance_gap)
        layoutParams.rightMargin = allInsets.c + resources.getDimensionPixelSize(R.dimen.distance_gap)

        // Assigning the params back requests a layout so the new margins are applied.
        mainLayout.layoutParams = layoutParams

        return D0_2.b
    }

    private fun setupButton() {
        continueButton.setOnClickListener { onContinueClick(it) }
    }

    private fun onContinueClick(v: View) {
        openFinishScreen()
    }

    /**
     * openFinishScreen reads activityContext, which is assigned only here.
     */
    override fun S0(savedInstanceState: Bundle?) {
        super.S0(savedInstanceState)
        captureActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.section_onboarding_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lateinit views must be bound before the insets listener and the button setup use
        // them.
        bindViews(view)
        applyInsets()
        setupButton()
    }

}
