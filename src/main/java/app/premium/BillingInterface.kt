package app.premium

/**
 * Interface implemented by the activity that hosts billing.
 * Handles both results from BillingManager and requests from the purchase screen (PaywallFragment).
 */
interface BillingInterface {

    /** When a purchase made the user premium (the screen is rebuilt to show it) */
    fun onPremiumUpdated()

    /** Loaded prices. A price not fetched is null; discount 0 means no discount shown */
    fun onPricesLoaded(inapp: String?, inappMax: String?, monthly: String?, yearly: String?, discountPercent: Int)

    /** When not premium after restoring purchases */
    fun onNotPremium()

    /** When premium after restoring purchases */
    fun onPremium()

    /** Requests loading the prices */
    fun refreshProducts()

    /** Starts buying the monthly subscription */
    fun purchaseMonthly()

    /** Starts buying the yearly subscription */
    fun purchaseYearly()

    /** Starts buying the one-time product */
    fun purchaseInapp()
}
