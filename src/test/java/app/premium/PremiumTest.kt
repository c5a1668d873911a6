/*
 * Checks premium gating while no billing store is reachable. setUp stores five challenges, the
 * limit named by the prompt text, so adding one more is a premium feature. Each test starts
 * MainActivity and checks the toolbar's premium item, the purchase prompt dialog or the paywall.
 * The billing manager is read from MainActivity's private billingHelper field by reflection, so
 * that tests can call its purchase query and update callbacks directly, and premium state is set
 * by writing the cached preference flags.
 */
package app.premium

import android.view.View
import android.widget.Button
import app.alrofen.R
import app.alrofen.addChallenge
import app.alrofen.app
import app.alrofen.challenges.ChallengeEditFragment
import app.alrofen.click
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.prefs
import app.alrofen.startApp
import app.alrofen.texts
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @Before
    fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // five challenges: the free limit, so "add" is a premium-only feature
        repeat(5) { addChallenge("Challenge $it") }
    }

    private fun MainActivity.premiumItemShown() = findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_premium).isVisible
    /**
     * Null when the prompt dialog is not shown.
     */
    private fun MainActivity.prompt() = supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") as PurchasePromptDialog?
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)
    private fun MainActivity.billing() = MainActivity::class.java.getDeclaredField("billingHelper").apply { isAccessible = true }.get(this) as BillingManager

    @Test
    fun appStartsUnpaidWithPremiumItemAndPromptOnAPremiumFeature() {
        val activity = startApp().get()
        // A fresh install has neither the subscription nor the one-time purchase.
        assertFalse(BillingManager.isPremium(app) || BillingManager.isInappPurchased(app))
        assertTrue(activity.premiumItemShown())
        activity.click(R.id.fab_add_challenge)
        // The prompt's text is searched in every text view its dialog window shows.
        assertTrue("Get Premium to create more than 5 challenges" in activity.prompt()!!.dialog!!.window!!.decorView.texts())
    }

    @Test
    fun paywallFromThePromptShowsPricesAndAPurchaseWithoutStoreReportsTheError() {
        val activity = startApp().get()
        activity.click(R.id.fab_add_challenge)
        activity.prompt()!!.dialog!!.findViewById<View>(R.id.button).performClick()
        idle()
        val paywall = activity.supportFragmentManager.findFragmentByTag("PurchaseFragment") as PaywallFragment
        assertEquals(paywall, activity.shown())
        // no store: the price request finds no connection and nothing arrives
        val buttons = listOf(R.id.paywall_monthly, R.id.paywall_yearly, R.id.paywall_inapp).map { activity.findViewById<Button>(it) }
        assertEquals(listOf("Monthly: price not loaded", "Yearly: price not loaded", "One-time purchase: price not loaded"),
            buttons.map { it.text.toString() })
        // Each button is clicked with the toast cleared first, so every entry is that click's own
        // toast; all three report the same error.
        assertEquals(List(3) { "ERROR: 10,0" }, buttons.map { ShadowToast.reset(); it.performClick(); idle(); ShadowToast.getTextOfLatestToast() })
        assertFalse(BillingManager.isPremium(app))
        // prices as the billing manager hands them over; a null one stays "not loaded"
        activity.onPricesLoaded(null, "€19.99", "€1.99", "€17.99", 25)
        idle()
        assertTrue(paywall.requireView().texts().containsAll(listOf("Save 25% with the yearly plan", "Monthly: €1.99",
            "Yearly: €17.99", "One-time purchase: price not loaded", "Regular price: €19.99")))
    }

    @Test
    fun premiumSetByTheTestReachesTheMenuThroughTheRestoreAndUnlocksTheFeature() {
        val activity = startApp().get()
        // True, false, true checks that the item hides and comes back in both directions.
        for (premium in listOf(true, false, true)) {
            prefs.edit().putBoolean("PREF_PREMIUM_INAPP", premium).commit()
            activity.billing().queryAllPurchases() // as on every resume: no store, so the cached flag decides
            idle()
            assertEquals(!premium, activity.premiumItemShown())
        }
        activity.click(R.id.fab_add_challenge)
        // A premium user gets no prompt and goes straight to the edit screen.
        assertNull(activity.prompt())
        assertTrue(activity.shown() is ChallengeEditFragment)
    }

    @Test
    fun aPurchaseWithoutAValidSignatureIsRefused() {
        val activity = startApp().get()
        // An acknowledged purchase of the one-time product whose signature does not verify.
        val purchase = Purchase("""{"productId":"premium_inapp","purchaseToken":"t","acknowledged":true}""", "c2ln")
        activity.billing().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(purchase))
        idle()
        assertFalse(BillingManager.isPremium(app))
        // No activity is started and premium stays off, so the premium item is still shown.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.premiumItemShown())
    }
}
