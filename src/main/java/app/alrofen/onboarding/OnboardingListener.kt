package app.alrofen.onboarding

/**
 * Interface that tells the host activity the onboarding screens are done
 */
interface OnboardingListener {
    /** Called when onboarding is finished on the last screen */
    fun onOnboardingFinished()

    /** Called when onboarding is skipped on the first screen */
    fun onOnboardingSkipped()
}
