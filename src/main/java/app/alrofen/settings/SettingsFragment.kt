/*
 * Builds the top-level settings screen from a preference XML resource and sends taps on its
 * entries to sub-screens, dialogs, web links or the paywall. onCreate stores the host activity and
 * the default shared preferences before calling super.onCreate. This order matters because
 * PreferenceFragmentCompat calls onCreatePreferences from there, and that step uses both to fill
 * summaries and remove premium-related entries. onViewCreated then binds the views, applies window
 * insets, installs the toolbar and a menu provider scoped to the view lifecycle, tints the icons,
 * and may show an announcement. The support preference calls back through SupportActions, and each
 * of its four actions logs an analytics event first.
 */
package app.alrofen.settings

import app.analytics.AnalyticsLogger
import app.analytics.FeedbackDialog
import app.analytics.MessageDialog
import app.analytics.getTintedDrawable
import app.analytics.isBeta
import app.analytics.openUrl
import app.analytics.resolveThemeColor
import app.analytics.tintMenuIcon
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import app.premium.BillingManager
import app.premium.PaywallFragment
import app.alrofen.settings2.SupportAnnouncementDialog

class SettingsFragment : PreferenceFragmentCompat(), SettingsSupportPreference.SupportActions {
    /**
     * Set in onCreate. The view fields below are set only in onViewCreated, so reading any of them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView

    private fun showAnnouncementDialog(bundle: Bundle?) {
        // The dialog appears only when the read flag is unset and the fragment is created fresh. A
        // non-null state bundle means the view is being recreated, and the fragment manager
        // restores a dialog it already showed.
        if (sharedPrefs.getBoolean("PREF_SUPPORT_ANNOUNCEMENT_READ", false)) return
        if (bundle != null) return
        val dialog = SupportAnnouncementDialog()
        // The dialog cannot be dismissed by back press or an outside tap, so it must close itself.
        dialog.isCancelable = false
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.mainLayout)
        appBarLayout = view.findViewById(R.id.appBarLayout)
        toolbar = view.findViewById(R.id.toolbar)
        // listView is the RecyclerView that PreferenceFragmentCompat created in
        // super.onCreateView.
        recyclerView = listView
    }

    private fun initSharedPrefs() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    }

    private fun showInfoDialog() {
        // Any exception from show is swallowed, so a failed show leaves nothing on screen instead
        // of crashing the menu tap.
        try {
            val dialog = MessageDialog()
            dialog.show(activityContext.supportFragmentManager, null)
        } catch (e: Exception) {
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up navigation pops this screen's transaction instead of finishing the activity.
                // With an empty back stack the call does nothing.
                activityContext.supportFragmentManager.popBackStack()
                return true
            }
            R.id.menu_item_beta -> {
                showInfoDialog()
                return true
            }
        }
        // Returning false lets other menu providers or the activity handle items this screen does
        // not own.
        return false
    }

    private fun applyWindowInsets() {
        // Top, left and right insets become margins on mainLayout, but the bottom inset becomes
        // RecyclerView padding. Because ime() is included, an open keyboard's height counts toward
        // the bottom. For example, a 24px status bar and 48px navigation bar give topMargin 24,
        // bottomMargin 0 and list bottom padding 48.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { v, insets ->
            val types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            val bars = insets.getInsets(types)
            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = bars.top
            params.bottomMargin = 0
            params.leftMargin = bars.left
            params.rightMargin = bars.right
            mainLayout.layoutParams = params
            recyclerView.updatePadding(bottom = bars.bottom)
            // Consuming the insets stops child views from applying the same insets a second time.
            return@setOnApplyWindowInsetsListener WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * If no preference has this key, the tinted drawable is created but silently discarded.
     */
    private fun setPreferenceIcon(key: String, iconRes: Int, tint: Int) {
        val icon = activityContext.getTintedDrawable(iconRes, tint)
        findPreference<Preference>(key)?.icon = icon
    }

    private fun setPreferenceIcons() {
        // One tint is resolved from the current theme and shared by every icon.
        val tint = activityContext.resolveThemeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
        setPreferenceIcon("PREF_INTERFACE", R.drawable.round_feature_material_you_24, tint)
        setPreferenceIcon("PREF_NOTIFICATIONS", R.drawable.round_event_notifications_24, tint)
        setPreferenceIcon("PREF_BACKUP", R.drawable.round_cloud_24, tint)
        setPreferenceIcon("PREF_SEND_FEEDBACK", R.drawable.round_workspace_premium_24, tint)
        setPreferenceIcon("PREF_MANAGE_SUBSCRIPTION", R.drawable.round_beenhere_24, tint)
        setPreferenceIcon("PREF_HELP_TRANSLATE", R.drawable.round_diversity_3_24, tint)
        setPreferenceIcon("PREF_ABOUT", R.drawable.round_help_outline_24, tint)
    }

    private fun setPreferenceSummaries() {
        // Kotlin's uppercase() is locale-independent, so the summaries are capitalised the same
        // way whatever the device language.
        findPreference<Preference>("PREF_INTERFACE")?.summary = getString(R.string.pref_interface_summary).uppercase()
        findPreference<Preference>("PREF_NOTIFICATIONS")?.summary = getString(R.string.pref_settings_notifications_summary).uppercase()
        findPreference<Preference>("PREF_BACKUP")?.summary = getString(R.string.pref_backup_summary).uppercase()
        findPreference<Preference>("PREF_SEND_FEEDBACK")?.summary = getString(R.string.pref_send_feedback_summary).uppercase()
        findPreference<Preference>("PREF_MANAGE_SUBSCRIPTION")?.summary = getString(R.string.pref_manage_subscription_summary).uppercase()
        findPreference<Preference>("PREF_HELP_TRANSLATE")?.summary = getString(R.string.pref_help_translate_summary).uppercase()
    }

    private fun setAboutSummary() {
        val about = findPreference<Preference>("PREF_ABOUT") ?: return
        // The about_app_version string is a format pattern whose first argument is the app name.
        val version = String.format(requireContext().getString(R.string.about_app_version), getString(R.string.app_name))
        about.summary = version.uppercase()
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // The cast throws if the host is not an AppCompatActivity. The action bar is read back
        // only after the toolbar is installed, so a null result simply skips the setup.
        val actionBarInstance = (activityContext as AppCompatActivity).supportActionBar ?: return
        actionBarInstance.setTitle(R.string.page_title_settings)
        actionBarInstance.setDisplayHomeAsUpEnabled(true)
        // A resource id of 0 restores the theme's default up indicator.
        actionBarInstance.setHomeAsUpIndicator(0)
        actionBarInstance.setDisplayShowHomeEnabled(true)
    }

    private fun updateUpgradePreference() {
        val pref = findPreference<Preference>("PREF_UPGRADE") ?: return
        // The premium check runs only when preferences are created, so a purchase made while this
        // screen is open hides the entry only after the screen is rebuilt.
        if (BillingManager.PremiumHelper.isPremium(activityContext)) {
            preferenceScreen.removePreference(pref)
        }
    }

    private fun setupMenuProvider() {
        // Binding to viewLifecycleOwner at RESUMED adds the items only while the view is resumed
        // and removes them when the view is destroyed. This keeps menus from piling up when the
        // user returns from a sub-screen.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return this@SettingsFragment.onMenuItemSelected(menuItem)
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_toolbar, menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                updateMenuItems(menu)
                tintMenuIcons(menu)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun updateMenuItems(menu: Menu) {
        menu.findItem(R.id.menu_item_done)?.title = getString(R.string.menu_title_done).uppercase()
        // The done item is always hidden here. The beta item is visible only when isBeta reports a
        // beta build.
        menu.findItem(R.id.menu_item_done)?.setVisible(false)
        menu.findItem(R.id.menu_item_beta)?.title = getString(R.string.menu_title_beta).uppercase()
        menu.findItem(R.id.menu_item_beta)?.setVisible(activityContext.isBeta())
    }

    private fun updateSubscriptionPreference() {
        val pref = findPreference<Preference>("PREF_MANAGE_SUBSCRIPTION") ?: return
        // The manage-subscription entry is removed when isInappPurchased is true, and this is
        // checked only at creation.
        if (BillingManager.PremiumHelper.isInappPurchased(activityContext)) {
            preferenceScreen.removePreference(pref)
        }
    }

    private fun setupSupportPreference() {
        // This fragment receives the support row's upgrade, rate, share and contact callbacks.
        findPreference<SettingsSupportPreference>("PREF_SUPPORT")?.setActionListener(this)
    }

    private fun showDialogFragment(dialog: DialogFragment) {
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun showPreferenceFragment(fragment: PreferenceFragmentCompat, tag: String) {
        // The fade transaction replaces R.id.container and goes on the back stack, so back or the
        // up button returns to this list.
        activityContext.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, fragment, tag)
            .addToBackStack(null)
            .commit()
    }

    private fun showPurchaseFragment() {
        activityContext.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, PaywallFragment.newInstance(false), "PurchaseFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun tintMenuIcons(menu: Menu) {
        val iconColor = activityContext.resolveThemeColor(com.google.android.material.R.attr.colorOnSurface)
        menu.tintMenuIcon(R.id.menu_item_done, iconColor)
        menu.tintMenuIcon(R.id.menu_item_beta, iconColor)
    }

    private fun refreshSupportPreference() {
        // Called after a support flag is saved so the row redraws from the updated preferences.
        findPreference<SettingsSupportPreference>("PREF_SUPPORT")?.refresh()
    }

    override fun upgradeToPremium() {
        AnalyticsLogger.logAction(activityContext, "support_upgrade")
        // A user who is already premium gets a snackbar instead of the paywall.
        if (BillingManager.PremiumHelper.isPremium(activityContext)) {
            val message = getString(R.string.premium_text_purchased).uppercase()
            Snackbar.make(listView, message, Snackbar.LENGTH_SHORT).show()
        } else {
            showPurchaseFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both must be set before super.onCreate, which runs onCreatePreferences and, through it,
        // the premium checks that read activityContext.
        initActivityContext()
        initSharedPrefs()
        super.onCreate(savedInstanceState)
    }

    override fun rateApp() {
        AnalyticsLogger.logAction(activityContext, "support_rate")
        // The flag is written before the launch attempt, so it stays set even if no app can open
        // the store link.
        sharedPrefs.edit().putBoolean("PREF_RATE_APP", true).apply()
        refreshSupportPreference()
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // NEW_TASK with CLEAR_TASK opens the store link in a fresh task instead of on top of
            // this one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            data = Uri.parse(getString(R.string.url_google_play))
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // When no activity handles the link, startActivity throws and the user sees a toast
            // instead.
            Toast.makeText(activityContext, R.string.toast_browser, Toast.LENGTH_SHORT).show()
        }
    }

    override fun shareApp() {
        AnalyticsLogger.logAction(activityContext, "support_spread")
        AnalyticsLogger.logShare(activityContext, "share_app")
        sharedPrefs.edit().putBoolean("PREF_SPREAD_WORD", true).apply()
        refreshSupportPreference()
        // The subject joins the share_app string and the app name with " - ".
        val subject = getString(R.string.share_app) + " - " + getString(R.string.app_name)
        val message = getString(R.string.share_app_text)
        // share_app_text is a format pattern filled with the app name, and the listing URL is then
        // appended after a single space.
        var shareText = String.format(message, getString(R.string.app_name))
        shareText += " " + getString(R.string.url_listing)
        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, shareText)
            type = "text/plain"
        }.apply {
            try {
                // A chooser with a null title lets the system supply its default heading.
                startActivity(Intent.createChooser(this, null))
            } catch (e: Exception) {
                Snackbar.make(listView, getString(R.string.toast_browser).uppercase(), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the app bar lifts when this screen's list is scrolled.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
    }

    override fun contactSupport() {
        AnalyticsLogger.logAction(activityContext, "support_install")
        val message = getString(R.string.premium_text_purchased).uppercase()
        Snackbar.make(listView, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * The superclass's list view is wrapped by inflateSettingsScreen, and the returned view
     * becomes the root. bindViews later searches it for mainLayout, appBarLayout and toolbar.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateSettingsScreen(inflater, container, super.onCreateView(inflater, container, savedInstanceState))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // The inset listener reads recyclerView, so this call depends on bindViews having run
        // first.
        applyWindowInsets()
        setupToolbar()
        setupMenuProvider()
        setPreferenceIcons()
        // The saved state is passed so the announcement is not offered again after recreation.
        showAnnouncementDialog(savedInstanceState)
    }

    /**
     * Every tap returns true, including taps on unknown or null keys, so the superclass's default
     * click handling never runs for this screen.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.key
        if (key != null) {
            when (key) {
                "PREF_MANAGE_SUBSCRIPTION" -> {
                    val openSubscriptions = getString(R.string.url_subscriptions)
                    activityContext.openUrl(openSubscriptions)
                }
                "PREF_ABOUT" -> showPreferenceFragment(SettingsAboutFragment(), "SettingsAboutFragment")
                "PREF_UPGRADE" -> showPurchaseFragment()
                "PREF_HELP_TRANSLATE" -> {
                    val openTranslation = getString(R.string.url_website_translation)
                    activityContext.openUrl(openTranslation)
                }
                "PREF_INTERFACE" -> showPreferenceFragment(SettingsInterfaceFragment(), "SettingsInterfaceFragment")
                "PREF_BACKUP" -> showPreferenceFragment(SettingsBackupFragment(), "SettingsBackupFragment")
                "PREF_SEND_FEEDBACK" -> showDialogFragment(FeedbackDialog())
                "PREF_NOTIFICATIONS" -> showPreferenceFragment(SettingsNotificationsFragment(), "SettingsNotificationsFragment")
            }
        }
        return true
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // findPreference works only after this inflation, so the summary and removal steps must
        // follow it.
        setPreferencesFromResource(R.xml.pref_settings, rootKey)
        setPreferenceSummaries()
        updateUpgradePreference()
        updateSubscriptionPreference()
        setAboutSummary()
        setupSupportPreference()
    }
}
