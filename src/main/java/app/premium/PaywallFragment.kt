package app.premium

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.alrofen.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * The premium purchase screen.
 * When shown it asks the host (BillingInterface) to load the prices and shows those given to showProductDetails.
 * Its three buttons, monthly, yearly and one-time, start a purchase through the host.
 */
class PaywallFragment : Fragment() {

    private lateinit var host: BillingInterface

    private lateinit var mainLayout: View
    private lateinit var toolbar: MaterialToolbar
    private lateinit var discountView: TextView
    private lateinit var inappMaxView: TextView
    private lateinit var monthlyButton: Button
    private lateinit var yearlyButton: Button
    private lateinit var inappButton: Button

    // Prices as last delivered; null means not loaded yet.
    private var inappPrice: String? = null
    private var inappMaxPrice: String? = null
    private var monthlyPrice: String? = null
    private var yearlyPrice: String? = null
    private var discountPercent = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement BillingInterface; MainActivity does.
        host = requireActivity() as BillingInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_paywall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyInsets()
        setupToolbar()
        setupButtons()
        populatePrices()

        // Prices arrive later through the host's onPricesLoaded, which calls showProductDetails.
        host.refreshProducts()
    }

    private fun bindViews(view: View) {
        mainLayout = view
        toolbar = view.findViewById(R.id.paywall_toolbar)
        discountView = view.findViewById(R.id.paywall_discount)
        inappMaxView = view.findViewById(R.id.paywall_inapp_max)
        monthlyButton = view.findViewById(R.id.paywall_monthly)
        yearlyButton = view.findViewById(R.id.paywall_yearly)
        inappButton = view.findViewById(R.id.paywall_inapp)
    }

    // Moves the screen out of the system bars, as the screens beside it do.
    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            )
            (mainLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = insets.top
                bottomMargin = insets.bottom
                leftMargin = insets.left
                rightMargin = insets.right
            }.also { mainLayout.layoutParams = it }
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupToolbar() {
        val standalone = requireArguments().getBoolean(STANDALONE)
        (requireActivity() as AppCompatActivity).run {
            setSupportActionBar(toolbar)
            supportActionBar?.run {
                setTitle(R.string.paywall_title)
                // Opened over another screen, the Up arrow goes back to it.
                setDisplayHomeAsUpEnabled(!standalone)
                setDisplayShowTitleEnabled(true)
            }
        }
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    // The paywall adds no items; it only handles the Up arrow.
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    if (menuItem.itemId == android.R.id.home) {
                        parentFragmentManager.popBackStack()
                        return true
                    }
                    return false
                }
            },
            viewLifecycleOwner, Lifecycle.State.RESUMED
        )
    }

    private fun setupButtons() {
        monthlyButton.setOnClickListener { host.purchaseMonthly() }
        yearlyButton.setOnClickListener { host.purchaseYearly() }
        inappButton.setOnClickListener { host.purchaseInapp() }
    }

    /**
     * Shows the loaded prices. A null price shows as not loaded; a discount of 0 shows no discount.
     */
    fun showProductDetails(inapp: String?, inappMax: String?, monthly: String?, yearly: String?, discountPercent: Int) {
        inappPrice = inapp
        inappMaxPrice = inappMax
        monthlyPrice = monthly
        yearlyPrice = yearly
        this.discountPercent = discountPercent
        if (view != null) {
            populatePrices()
        }
    }

    private fun populatePrices() {
        monthlyButton.text = getString(R.string.paywall_monthly, priceOrPlaceholder(monthlyPrice))
        yearlyButton.text = getString(R.string.paywall_yearly, priceOrPlaceholder(yearlyPrice))
        inappButton.text = getString(R.string.paywall_inapp, priceOrPlaceholder(inappPrice))

        // The max price is only a reference price for the one-time purchase.
        if (inappMaxPrice != null) {
            inappMaxView.text = getString(R.string.paywall_inapp_max, inappMaxPrice)
            inappMaxView.visibility = View.VISIBLE
        } else {
            inappMaxView.visibility = View.GONE
        }

        if (discountPercent > 0) {
            discountView.text = getString(R.string.paywall_discount, discountPercent)
            discountView.visibility = View.VISIBLE
        } else {
            discountView.visibility = View.GONE
        }
    }

    private fun priceOrPlaceholder(price: String?): String {
        return price ?: getString(R.string.paywall_price_not_loaded)
    }

    companion object {
        private const val STANDALONE = "STANDALONE"

        /** With standalone true, shows it as a screen with nowhere to go back to (no Up button). */
        fun newInstance(standalone: Boolean): PaywallFragment {
            val fragment = PaywallFragment()
            fragment.arguments = bundleOf(STANDALONE to standalone)
            return fragment
        }
    }
}
