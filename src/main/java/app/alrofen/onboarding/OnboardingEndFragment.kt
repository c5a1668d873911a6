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
import app.alrofen.R

/**
 * Last onboarding screen
 *
 * The finish button tells the host activity (OnboardingListener) that onboarding is done
 */
class OnboardingEndFragment : Fragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var finishButton: Button

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.onboardingEnd_main)
        finishButton = view.findViewById(R.id.onboardingEnd_finish)
    }

    /**
     * Notifies the host that onboarding is done
     */
    private fun finishOnboarding() {
        // The hosting activity must implement OnboardingListener; it stores the completed flag
        // and replaces the onboarding screens with the challenge list.
        (activityContext as OnboardingListener).onOnboardingFinished()
    }

    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            applyInsetMargins(v, insets)
        }
    }

    /**
     * Sets margins to keep clear of system bars, cutouts and the IME
     */
    private fun applyInsetMargins(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val allInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime())
        // The parent of mainLayout must provide MarginLayoutParams, or this cast throws.
        val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams

        // As on the other onboarding screens, only the top edge takes the bare inset.
        layoutParams.topMargin = allInsets.top
        layoutParams.bottomMargin = allInsets.bottom + resources.getDimensionPixelSize(R.dimen.distance_gap_medium)
        layoutParams.leftMargin = allInsets.left + resources.getDimensionPixelSize(R.dimen.distance_gap)
        layoutParams.rightMargin = allInsets.right + resources.getDimensionPixelSize(R.dimen.distance_gap)

        mainLayout.layoutParams = layoutParams

        return WindowInsetsCompat.CONSUMED
    }

    private fun setupButton() {
        finishButton.setOnClickListener { onFinishClick(it) }
    }

    private fun onFinishClick(v: View) {
        finishOnboarding()
    }

    /**
     * finishOnboarding reads activityContext, which is assigned only here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.section_onboarding_end, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lateinit views are bound before the insets listener and the button use them.
        bindViews(view)
        applyInsets()
        setupButton()
    }

}
