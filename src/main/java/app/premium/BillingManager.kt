/*
 * Wraps the Play Billing client for one activity: it connects on construction, reports premium
 * status and store prices to that activity through BillingInterface, and starts purchase flows.
 * After a successful connection, ownership is checked by querying subscription purchases first and
 * then one-time purchases, while prices are loaded by querying the subscription product and then
 * the two one-time products. The premiumSubs and premiumInapp flags are shared by every path and
 * mirrored into the default SharedPreferences. The companion reads those preferences without a
 * connection, and they are also the cached answer used when the client is not ready or a query
 * fails.
 */
package app.premium

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt
import app.alrofen.R

/**
 * Registers itself as both the connection listener and the purchase listener, so setup results and
 * purchase updates from the billing client arrive at the methods of this same instance.
 */
class BillingManager(activityContext: FragmentActivity) :
    BillingClientStateListener,
    PurchasesUpdatedListener {

    private val activity: FragmentActivity =
        activityContext

    /**
     * The activity must also implement BillingInterface; otherwise this cast throws
     * ClassCastException during construction.
     */
    private val callback: BillingInterface =
        activityContext as BillingInterface

    private val prefs: SharedPreferences =
        PreferenceManager
            .getDefaultSharedPreferences(activityContext)

    /**
     * Main-looper handler used for the reconnect timer and for posting activity callbacks and
     * toasts, so they run on the main thread.
     */
    private val handler =
        Handler(Looper.getMainLooper())

    /**
     * Current reconnect wait. scheduleReconnect doubles it after each retry it schedules, and
     * onBillingSetupFinished resets it to one second on success.
     */
    private var retryDelayMs =
        1000L

    private var billingClient: BillingClient? = null

    /**
     * Ownership flags filled in by the purchase queries and the purchase listener; both are
     * cleared before a fresh check, so a purchase that is no longer returned is not kept.
     */
    private var premiumSubs = false
    private var premiumInapp = false

    /**
     * Set only when the one-time product query succeeds; from then on refreshProducts re-sends the
     * stored prices instead of querying.
     */
    private var productsLoaded = false

    private var monthlyPrice: String? = null
    private var yearlyPrice: String? = null

    /**
     * Raw micro-unit prices of the monthly and yearly phases, used only to work out the discount;
     * zero means not loaded and makes the discount 0.
     */
    private var monthlyPriceMicros = 0L
    private var yearlyPriceMicros = 0L

    private var inappPrice: String? = null
    private var inappMaxPrice: String? = null

    /**
     * Pending purchases are enabled for one-time products only. startConnection reports back
     * through onBillingSetupFinished or onBillingServiceDisconnected.
     */
    init {

        val pendingPurchasesParams =
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()

        billingClient =
            BillingClient.newBuilder(activityContext)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this)
                .build()

        billingClient?.startConnection(this)
    }

    /**
     * Reports prices through onPricesLoaded. Does nothing while the client is not ready. The first
     * load chains querySubscriptionProducts into queryInappProducts, and later calls repeat the
     * stored values.
     */
    fun refreshProducts() {

        val client =
            billingClient!!

        if (!client.isReady) {
            return
        }

        if (productsLoaded) {

            notifyDiscount()

            return
        }

        querySubscriptionProducts()
    }

    // Reconnects with exponential backoff, capped at 15 minutes.
    private fun scheduleReconnect() {

        // The posted retry reuses this instance as the listener, so a connection that drops again
        // comes back here and retries after a longer wait.
        handler.postDelayed(
            {

                billingClient?.startConnection(this)

            },
            retryDelayMs
        )

        // The delay grows after the retry is posted, so waits run 1 s, 2 s, 4 s and so on up to
        // 512 s; the next doubling, 1024 s, is capped at 900 s, and every later wait stays at 900
        // s.
        retryDelayMs =
            min(
                retryDelayMs * 2,
                15L * 60 * 1000
            )
    }

    /**
     * Recomputes ownership from scratch. When not connected it falls back to the cached preference
     * values. Otherwise the subscription query runs and, if it fails or finds no subscription,
     * continues with the one-time query, which ends in updatePremiumState.
     */
    fun queryAllPurchases() {

        premiumSubs = false
        premiumInapp = false

        val client =
            billingClient!!

        if (!client.isReady) {

            loadCachedPremium()

            updatePremiumState()

            return
        }

        querySubscriptionPurchases()
    }

    /**
     * One-time products take no billing period. The subscription variants pick the offer with a
     * pricing phase of the given ISO 8601 period: P1M for one month, P1Y for one year.
     */
    fun purchaseInapp() {

        launchPurchase(

            "premium_inapp",

            null
        )
    }

    fun purchaseMonthly() {

        launchPurchase(

            "premium_subs",

            "P1M"
        )
    }

    fun purchaseYearly() {

        launchPurchase(

            "premium_subs",

            "P1Y"
        )
    }

    /**
     * Only a ready client is closed and dropped. After that, billingClient is null, and the
     * methods that dereference it with !! must not be called.
     */
    fun endConnection() {

        val client =
            billingClient

        if (client != null &&
            client.isReady
        ) {

            client.endConnection()

            billingClient = null
        }
    }

    /**
     * Shows error code 10 and stops when the client is not connected. Otherwise product details
     * are fetched first, because the billing flow needs a ProductDetails object rather than a
     * product id.
     */
    private fun launchPurchase(

        productId: String,

        billingPeriod: String?

    ) {

        val client =
            billingClient!!

        if (!client.isReady) {

            showErrorToast(

                10,

                0
            )

            return
        }

        queryProductAndLaunch(

            productId,
            billingPeriod
        )
    }

    /**
     * Builds a one-element parameter list that matches the product. One-time products use the
     * details alone; subscriptions also carry an offer token chosen by billing period.
     */
    private fun launchBillingFlow(

        product: ProductDetails,
        billingPeriod: String?

    ) {

        // Any exception thrown while building the parameters or launching the flow is shown as
        // error code 6 instead of propagating.
        try {

            val productDetailsParamsList =
                ArrayList<
                    BillingFlowParams.ProductDetailsParams?
                    >(1)

            if (product.productId ==
                "premium_inapp"
            ) {

                productDetailsParamsList.add(

                    buildInappParams(product)
                )
            }

            if (product.productId ==
                "premium_subs"
            ) {

                productDetailsParamsList.add(

                    buildSubscriptionParams(
                        product,
                        billingPeriod
                    )
                )
            }

            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            // The purchase outcome is not read here; it arrives later through onPurchasesUpdated.
            billingClient!!.launchBillingFlow(
                activity,
                billingFlowParams
            )

        } catch (ignore: Exception) {

            showErrorToast(

                6,

                0
            )
        }
    }

    /**
     * Queries details for the single requested product and launches the flow for the entry whose
     * id matches. Failures are shown as code 2 with the billing response code when the query
     * fails, code 3 when no details come back, and code 4 when none of the entries has the
     * requested id.
     */
    private fun queryProductAndLaunch(

        productId: String,

        billingPeriod: String?

    ) {

        val productList =
            ArrayList<
                QueryProductDetailsParams.Product
                >(1)

        if (productId ==
            "premium_inapp"
        ) {

            productList.add(

                buildInappProduct(
                    "premium_inapp"
                )
            )
        }

        if (productId ==
            "premium_subs"
        ) {

            productList.add(

                buildSubscriptionProduct()
            )
        }

        val queryParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        val client =
            billingClient!!

        client.queryProductDetailsAsync(

            queryParams
        ) { billingResult, productDetailsList ->

            if (billingResult.responseCode
                != BillingResponseCode.OK
            ) {

                showErrorToast(

                    2,

                    billingResult.responseCode
                )

                return@queryProductDetailsAsync
            }

            if (productDetailsList.isEmpty()) {

                showErrorToast(

                    3,

                    0
                )

                return@queryProductDetailsAsync
            }

            for (product in
                productDetailsList) {

                if (product.productId ==
                    productId
                ) {

                    launchBillingFlow(
                        product,
                        billingPeriod
                    )

                    return@queryProductDetailsAsync
                }
            }

            showErrorToast(

                4,

                0
            )
        }
    }

    /**
     * Second half of the price load. It stores the prices of both one-time products, then marks
     * products as loaded and notifies. A failed query returns silently and leaves productsLoaded
     * false, so the next refreshProducts queries again.
     */
    private fun queryInappProducts() {

        val productList =
            ArrayList<
                QueryProductDetailsParams.Product
                >(2)

        productList.add(

            buildInappProduct(
                "premium_inapp"
            )
        )

        productList.add(

            buildInappProduct(
                "premium_inapp_max"
            )
        )

        val queryParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        val client =
            billingClient!!

        client.queryProductDetailsAsync(

            queryParams
        ) { billingResult, productDetailsList ->

            if (billingResult.responseCode
                != BillingResponseCode.OK
            ) {
                return@queryProductDetailsAsync
            }

            for (product in
                productDetailsList) {

                when (product.productId) {

                    "premium_inapp" ->

                        storeInappPrice(
                            product
                        )

                    "premium_inapp_max" ->

                        storeInappMaxPrice(
                            product
                        )
                }
            }

            // Set even when one of the two products is missing from the result; that product's
            // price then stays null in the callback.
            productsLoaded = true

            notifyDiscount()
        }
    }

    /**
     * First half of the price load. A failed subscription query returns before queryInappProducts,
     * so no prices are reported and productsLoaded stays false.
     */
    private fun querySubscriptionProducts() {

        val productList =
            ArrayList<
                QueryProductDetailsParams.Product
                >(1)

        productList.add(

            buildSubscriptionProduct()
        )

        val queryParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        val client =
            billingClient!!

        client.queryProductDetailsAsync(

            queryParams
        ) { billingResult, productDetailsList ->

            if (billingResult.responseCode
                != BillingResponseCode.OK
            ) {
                return@queryProductDetailsAsync
            }

            for (product in
                productDetailsList) {

                if (product.productId ==
                    "premium_subs"
                ) {

                    storeSubscriptionPrices(
                        product
                    )
                }
            }

            queryInappProducts()
        }
    }

    /**
     * Last step of the ownership check. On failure, both flags are restored from preferences.
     * Otherwise premiumInapp is set by the first purchased, verified purchase that lists
     * premium_inapp, and that purchase is acknowledged.
     */
    private fun queryInappPurchases() {

        val queryParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(
                    BillingClient.ProductType.INAPP
                )
                .build()

        val client =
            billingClient!!

        client.queryPurchasesAsync(

            queryParams
        ) { billingResult, purchases ->

            if (billingResult.responseCode
                != BillingResponseCode.OK
            ) {

                // Restoring from preferences here also replaces premiumSubs, which reached this
                // point as false.
                loadCachedPremium()

                updatePremiumState()

                return@queryPurchasesAsync
            }

            for (purchase in purchases) {

                // Pending purchases are skipped, so they grant nothing until they complete.
                if (purchase.purchaseState !=
                    Purchase.PurchaseState.PURCHASED
                ) {
                    continue
                }

                val signedData =
                    purchase.originalJson

                val signature =
                    purchase.signature

                // Purchases whose signed JSON does not verify against its signature are ignored.
                if (!verifyPurchase(

                        signedData,
                        signature
                    )
                ) {
                    continue
                }

                val ids =
                    purchase.products

                if (ids.contains(
                        "premium_inapp"
                    )
                ) {

                    premiumInapp = true

                    acknowledgePurchase(
                        purchase
                    )

                    // One matching purchase is enough; later purchases are neither examined nor
                    // acknowledged.
                    break
                }
            }

            updatePremiumState()
        }
    }

    /**
     * Looks for a subscription first. A failed query is not treated as unsubscribed; it hands over
     * to the one-time check. A found subscription skips that check entirely.
     */
    private fun querySubscriptionPurchases() {

        val queryParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(
                    BillingClient.ProductType.SUBS
                )
                .build()

        val client =
            billingClient!!

        client.queryPurchasesAsync(

            queryParams
        ) { billingResult, purchases ->

            if (billingResult.responseCode
                != BillingResponseCode.OK
            ) {

                queryInappPurchases()

                return@queryPurchasesAsync
            }

            for (purchase in purchases) {

                if (purchase.purchaseState !=
                    Purchase.PurchaseState.PURCHASED
                ) {
                    continue
                }

                val signedData =
                    purchase.originalJson

                val signature =
                    purchase.signature

                if (!verifyPurchase(

                        signedData,
                        signature
                    )
                ) {
                    continue
                }

                val ids =
                    purchase.products

                if (ids.contains(
                        "premium_subs"
                    )
                ) {

                    premiumSubs = true

                    acknowledgePurchase(
                        purchase
                    )

                    break
                }
            }

            // Stopping here leaves premiumInapp at the false set by queryAllPurchases, and
            // updatePremiumState stores that value.
            if (premiumSubs) {

                updatePremiumState()

            } else {

                queryInappPurchases()
            }
        }
    }

    /**
     * Receives the result of a billing flow. On OK, both flags are rebuilt from the returned
     * purchases; here one purchase may set both flags, and each match is acknowledged.
     * USER_CANCELED does nothing, and any other code shows error 7 with the response code.
     */
    override fun onPurchasesUpdated(

        billingResult: BillingResult,

        purchases: MutableList<Purchase>?

    ) {

        when (billingResult.responseCode) {

            BillingResponseCode.OK -> {

                // An OK result with no purchase list is shown as error code 8, and the flags keep
                // their previous values.
                if (purchases == null) {

                    showErrorToast(

                        8,

                        0
                    )

                    return
                }

                premiumSubs = false
                premiumInapp = false

                for (purchase in purchases) {

                    if (purchase.purchaseState !=
                        Purchase.PurchaseState.PURCHASED
                    ) {
                        continue
                    }

                    val signedData =
                        purchase.originalJson

                    val signature =
                        purchase.signature

                    if (!verifyPurchase(

                            signedData,
                            signature
                        )
                    ) {
                        continue
                    }

                    val productIds =
                        purchase.products

                    if (productIds.contains(
                            "premium_subs"
                        )
                    ) {

                        premiumSubs = true

                        acknowledgePurchase(
                            purchase
                        )
                    }

                    if (productIds.contains(
                            "premium_inapp"
                        )
                    ) {

                        premiumInapp = true

                        acknowledgePurchase(
                            purchase
                        )
                    }
                }

                // The flags are written directly rather than through updatePremiumState. The
                // activity hears onPremiumUpdated only when something was granted, and a result
                // holding only pending purchases stores both flags as false.
                prefs.edit()
                    .putBoolean(

                        "PREF_PREMIUM_SUBS",

                        premiumSubs
                    )
                    .apply()

                prefs.edit()
                    .putBoolean(

                        "PREF_PREMIUM_INAPP",

                        premiumInapp
                    )
                    .apply()

                if (premiumSubs ||
                    premiumInapp
                ) {

                    callback.onPremiumUpdated()
                }
            }

            BillingResponseCode.USER_CANCELED -> {
            }

            else -> {

                showErrorToast(

                    7,

                    billingResult.responseCode
                )
            }
        }
    }

    /**
     * On success, the backoff is reset and both ownership and prices are requested. On failure,
     * only the cached values are reported; the reconnect timer runs only from
     * onBillingServiceDisconnected.
     */
    override fun onBillingSetupFinished(
        billingResult: BillingResult
    ) {

        if (billingResult.responseCode ==
            BillingResponseCode.OK
        ) {

            retryDelayMs =
                1000L

            queryAllPurchases()

            refreshProducts()

        } else {

            loadCachedPremium()

            updatePremiumState()
        }
    }

    override fun onBillingServiceDisconnected() {

        scheduleReconnect()
    }

    /**
     * Delegates to BillingSecurity with the key from getKeyParts. An IOException counts as a
     * failed check, and any other exception propagates to the caller.
     */
    private fun verifyPurchase(

        signedData: String,

        signature: String

    ): Boolean {

        return try {

            BillingSecurity.verifyPurchase(

                BillingSecurity
                    .getKeyParts(),

                signedData,

                signature
            )

        } catch (e: IOException) {

            false
        }
    }

    /**
     * Already acknowledged purchases are skipped. The result callback is empty, so a failed
     * acknowledgement is attempted again only when a later query or update reaches this purchase.
     */
    private fun acknowledgePurchase(
        purchase: Purchase
    ) {

        if (purchase.isAcknowledged) {
            return
        }

        val acknowledgeParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        val client =
            billingClient!!

        client.acknowledgePurchase(

            acknowledgeParams
        ) { }
    }

    /**
     * Sends the stored prices, any of which may be null if its product or phase was missing, along
     * with the yearly discount, through a post to the main thread.
     */
    private fun notifyDiscount() {

        val percent =
            discountPercent(

                monthlyPriceMicros,

                yearlyPriceMicros
            )

        handler.post {

            callback.onPricesLoaded(

                inappPrice,

                inappMaxPrice,

                monthlyPrice,

                yearlyPrice,

                percent
            )
        }
    }

    // Percentage saved by the yearly plan compared with twelve monthly payments.
    private fun discountPercent(

        monthlyMicros: Long,

        yearlyMicros: Long

    ): Int {

        // A missing price gives 0, which avoids both a division by zero and a false 100 percent
        // discount.
        if (monthlyMicros == 0L ||
            yearlyMicros == 0L
        ) {
            return 0
        }

        // Example: 2,990,000 monthly micros make 35,880,000 for twelve months. A yearly price of
        // 29,990,000 saves 5,890,000, and 5,890,000 × 100 / 35,880,000 ≈ 16.4, which rounds to 16.
        // A yearly price above twelve months gives a negative result.
        val yearlyEquivalent =
            monthlyMicros * 12

        val discount =
            yearlyEquivalent -
                    yearlyMicros

        return (

            discount.toFloat() *
                    100 /
                    yearlyEquivalent
        ).roundToInt()
    }

    /**
     * Scans every phase of every offer. A later phase with the same period overwrites an earlier
     * one, so the stored values come from the last P1M and P1Y phases in list order.
     */
    private fun storeSubscriptionPrices(
        product: ProductDetails
    ) {

        product.subscriptionOfferDetails
            ?.let { offers ->

                for (offer in offers) {

                    offer.pricingPhases
                        .pricingPhaseList
                        .forEach { phase ->

                            when (phase.billingPeriod) {

                                "P1M" -> {

                                    monthlyPrice =
                                        phase.formattedPrice

                                    monthlyPriceMicros =
                                        phase.priceAmountMicros
                                }

                                "P1Y" -> {

                                    yearlyPrice =
                                        phase.formattedPrice

                                    yearlyPriceMicros =
                                        phase.priceAmountMicros
                                }
                            }
                        }
                }
            }
    }

    /**
     * Without one-time offer details, the previous price is left as it was.
     */
    private fun storeInappPrice(
        product: ProductDetails
    ) {

        val oneTimeOffer =
            product.oneTimePurchaseOfferDetails
                ?: return

        inappPrice =
            oneTimeOffer.formattedPrice
    }

    /**
     * Same as storeInappPrice, but fills the second price passed to onPricesLoaded.
     */
    private fun storeInappMaxPrice(
        product: ProductDetails
    ) {

        val oneTimeOffer =
            product.oneTimePurchaseOfferDetails
                ?: return

        inappMaxPrice =
            oneTimeOffer.formattedPrice
    }

    /**
     * Appends both codes to the localized Error string. For example, errorCode 2 with billingCode
     * 3 ends the text with ": 2,3". The whole text is upper-cased with Locale.ROOT and shown on
     * the main thread.
     */
    private fun showErrorToast(

        errorCode: Int,

        billingCode: Int

    ) {

        val baseMessage =
            activity.getString(
                R.string.Error
            )

        val message =
            "$baseMessage: $errorCode,$billingCode"

        handler.post {

            Toast.makeText(

                activity,

                message.uppercase(
                    Locale.ROOT
                ),

                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Writes each flag only when it differs from the stored value. Then it calls onPremium if
     * either flag is set, otherwise onNotPremium. Every ownership path except onPurchasesUpdated
     * ends here.
     */
    private fun updatePremiumState() {

        if (prefs.getBoolean(

                "PREF_PREMIUM_SUBS",

                false

            ) != premiumSubs
        ) {

            prefs.edit()
                .putBoolean(

                    "PREF_PREMIUM_SUBS",

                    premiumSubs
                )
                .apply()
        }

        if (prefs.getBoolean(

                "PREF_PREMIUM_INAPP",

                false

            ) != premiumInapp
        ) {

            prefs.edit()
                .putBoolean(

                    "PREF_PREMIUM_INAPP",

                    premiumInapp
                )
                .apply()
        }

        if (!premiumInapp &&
            !premiumSubs
        ) {

            handler.post {

                callback.onNotPremium()
            }

        } else {

            handler.post {

                callback.onPremium()
            }
        }
    }

    /**
     * Reads the last stored flags; a missing key counts as not premium.
     */
    private fun loadCachedPremium() {

        premiumSubs =
            prefs.getBoolean(

                "PREF_PREMIUM_SUBS",

                false
            )

        premiumInapp =
            prefs.getBoolean(

                "PREF_PREMIUM_INAPP",

                false
            )
    }

    /**
     * Static checks that read only the stored flags, so they need no BillingManager or connection
     * but reflect whatever was last written.
     */
    companion object PremiumHelper {

        fun isPremium(
            context: Context
        ): Boolean {

            return isInappPurchased(
                context
            ) || isSubscribedPref(
                context
            )
        }

        private fun isSubscribedPref(
            context: Context
        ): Boolean {

            return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(

                    "PREF_PREMIUM_SUBS",

                    false
                )
        }

        fun isInappPurchased(
            context: Context
        ): Boolean {

            return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(

                    "PREF_PREMIUM_INAPP",

                    false
                )
        }
    }

    private fun buildInappProduct(

        productId: String

    ): QueryProductDetailsParams.Product {

        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(
                BillingClient.ProductType.INAPP
            )
            .build()
    }

    /**
     * The subscription product id is fixed, so every subscription query and launch targets
     * premium_subs.
     */
    private fun buildSubscriptionProduct():
            QueryProductDetailsParams.Product {

        return QueryProductDetailsParams.Product.newBuilder()
            .setProductId(
                "premium_subs"
            )
            .setProductType(
                BillingClient.ProductType.SUBS
            )
            .build()
    }

    private fun buildInappParams(

        product: ProductDetails

    ): BillingFlowParams.ProductDetailsParams {

        return BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .build()
    }

    /**
     * Takes the first offer, in list order, that has any phase with the requested period and
     * attaches that offer's token. Returns null when nothing matches, including when there are no
     * subscription offers or the period is null.
     */
    private fun buildSubscriptionParams(

        product: ProductDetails,

        billingPeriod: String?

    ): BillingFlowParams.ProductDetailsParams? {

        product.subscriptionOfferDetails
            ?.let { offers ->

                for (offer in offers) {

                    offer.pricingPhases
                        .pricingPhaseList
                        .forEach { phase ->

                            if (phase.billingPeriod ==
                                billingPeriod
                            ) {

                                // This return leaves the whole method from inside forEach, so
                                // scanning stops at the first match.
                                return BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(product)
                                    .setOfferToken(
                                        offer.offerToken
                                    )
                                    .build()
                            }
                        }
                }
            }

        return null
    }
}
