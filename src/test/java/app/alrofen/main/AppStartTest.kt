/*
 * Robolectric tests for what MainActivity shows when the app starts before onboarding is done.
 * Walking every onboarding screen, or skipping on the first one, must land on the challenge list
 * and store PREF_ONBOARDING_COMPLETED as true.
 */
package app.alrofen.main

import app.alrofen.R
import app.alrofen.challenge.ChallengesFragment
import app.alrofen.click
import app.alrofen.onboarding.OnboardingWelcomeFragment
import app.alrofen.prefs
import app.alrofen.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Reads whichever fragment currently fills the container view; each assertion calls it again
     * after the clicks.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun firstStartWalksThroughOnboardingToTheList() {
        val activity = startApp(onboarded = false).get()
        assertTrue(activity.shown() is OnboardingWelcomeFragment)
        // The buttons are pressed one after another in this order, one per onboarding screen,
        // ending with the finish button.
        for (button in listOf(R.id.onboardingWelcome_ok, R.id.onboardingMessage_continue, R.id.onboardingContinue_next,
                R.id.onboardingDone_next, R.id.onboardingEnd_finish)) activity.click(button)
        assertTrue(activity.shown() is ChallengesFragment)
        // Matching by type is not enough: the list fragment must also be the one registered under
        // this tag.
        assertEquals(activity.shown(), activity.supportFragmentManager.findFragmentByTag("ChallengeListFragment"))
        assertTrue(prefs.getBoolean("PREF_ONBOARDING_COMPLETED", false))
    }

    @Test
    fun skipOnTheFirstScreenOpensTheList() {
        val activity = startApp(onboarded = false).get()
        activity.click(R.id.onboardingWelcome_skip)
        assertTrue(activity.shown() is ChallengesFragment)
        assertTrue(prefs.getBoolean("PREF_ONBOARDING_COMPLETED", false))
    }
}
