/*
 * Builds an about screen from a preference XML whose rows open web pages or a store listing, and
 * logs an analytics action before opening each social link. The work follows the fragment
 * lifecycle. onCreate stores the host activity. onCreatePreferences inflates the rows, sets their
 * summaries and registers the card listener. onViewCreated binds the views, then sets up insets,
 * the toolbar, the menu provider and the icons. The lateinit fields are shared across these
 * callbacks, so any code that touches views must run after onViewCreated. Row taps are routed by
 * key through onPreferenceTreeClick.
 */
package app.alrofen.settings

import androidx.core.graphics.Insets
import androidx.core.view.MenuProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import app.analytics.AnalyticsLogger
import app.analytics.getTintedDrawable
import app.analytics.openUrl
import app.analytics.resolveThemeColor
import android.content.Intent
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
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import app.premium.BillingInterface

/**
 * Implements the card's click interface so that setupAppCard can register this fragment as the
 * listener.
 */
class SettingsAboutFragment : PreferenceFragmentCompat(), SettingsAboutCardPreference.OnAppIconClickListener {

    /**
     * Set in onCreate before any other callback runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityContext: FragmentActivity
    /**
     * The cast throws ClassCastException when the host activity does not implement
     * BillingInterface, so the fragment fails at creation instead of later.
     */
    private lateinit var hostActivity: BillingInterface
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    /**
     * Taken from the superclass list, which only exists after super.onCreateView, so it is
     * assigned in bindViews.
     */
    private lateinit var recyclerView: RecyclerView

    private fun initActivityContext() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.mainLayout)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)
        recyclerView = listView
    }

    private fun castHostActivity() {
        hostActivity = activityContext as BillingInterface
    }

    // Resolves the host activity before the superclass runs.
    override fun onCreate(savedInstanceState: Bundle?) {
        initActivityContext()
        castHostActivity()
        super.onCreate(savedInstanceState)
    }

    // Lets the app bar lift while the preference list scrolls.
    override fun onResume() {
        super.onResume()
        // Safe to read the view fields here because onResume always follows onViewCreated.
        appBarLayout.liftOnScrollTargetViewId = recyclerView.id
    }

    private fun openStoreLink() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            data = Uri.parse(getString(R.string.about_google_play_url))
        }
        // startActivity throws when no installed app handles the URI; the catch turns that into a
        // long toast instead of a crash.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(activityContext, R.string.google_play_not_found, Toast.LENGTH_LONG).show()
        }
    }

    private fun handleHomeItem(item: MenuItem): Boolean {
        // Only the up button is handled; returning false leaves every other item to other menu
        // handlers.
        return if (item.itemId == android.R.id.home) {
            activityContext.supportFragmentManager.popBackStack()
            true
        } else {
            false
        }
    }

    // Applies the system insets as margins of the layout and as bottom padding of the list.
    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { view: View, windowInsets: WindowInsetsCompat ->
            val mask: Int = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            val insets: Insets = windowInsets.getInsets(mask)
            (mainLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = insets.top
                // The bottom inset is not used as a margin but as list padding below; with a 48 px
                // navigation bar, the margin stays 0 and the list gets 48 px bottom padding.
                bottomMargin = 0
                leftMargin = insets.left
                rightMargin = insets.right
                // Reassigning the params is what makes the new margins take effect on the next
                // layout.
                mainLayout.layoutParams = this
            }
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                insets.bottom
            )
            // Consuming the insets stops them reaching child views, which would otherwise apply
            // the same offsets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setPreferenceIcon(key: String, drawable: Int, color: Int) {
        val tintedDrawable = activityContext.getTintedDrawable(drawable, color)
        // When no preference has this key, the safe call skips it without an error.
        findPreference<Preference>(key)?.setIcon(tintedDrawable)
    }

    private fun setPreferenceIcons() {
        // One theme color is resolved once and shared by all six icons.
        val color = activityContext.resolveThemeColor(R.attr.colorOnSurface)
        setPreferenceIcon("PREF_WEBSITE", R.drawable.feature_website_vector, color)
        setPreferenceIcon("PREF_PRIVACY", R.drawable.feature_privacy_vector, color)
        setPreferenceIcon("PREF_FACEBOOK", R.drawable.feature_facebook_vector, color)
        setPreferenceIcon("PREF_TWITTER", R.drawable.feature_twitter_vector, color)
        setPreferenceIcon("PREF_REDDIT", R.drawable.feature_reddit_vector, color)
        setPreferenceIcon("PREF_GOOGLE_PLAY", R.drawable.feature_google_play_vector, color)
    }

    private fun setPreferenceSummaries() {
        // Kotlin's uppercase() uses the invariant root locale, so the result does not change with
        // the device language.
        findPreference<Preference>("PREF_WEBSITE")?.setSummary(getString(R.string.about_website_summary).uppercase())
        findPreference<Preference>("PREF_PRIVACY")?.setSummary(getString(R.string.about_privacy_summary).uppercase())
        findPreference<Preference>("PREF_FACEBOOK")?.setSummary(getString(R.string.about_facebook_summary).uppercase())
        findPreference<Preference>("PREF_TWITTER")?.setSummary(getString(R.string.about_twitter_summary).uppercase())
        findPreference<Preference>("PREF_REDDIT")?.setSummary(getString(R.string.about_reddit_summary).uppercase())
        findPreference<Preference>("PREF_GOOGLE_PLAY")?.setSummary(getString(R.string.about_google_play_summary).uppercase())
    }

    private fun setupToolbar() {
        val activity = activityContext as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        // Without an action bar, the title and up button are left unset.
        val actionBar = activity.supportActionBar ?: return
        var title = getString(R.string.app_title)
        // The app_title string is treated as a format pattern, and the app_variant text fills its
        // placeholder.
        title = String.format(title, getString(R.string.app_variant))
        actionBar.setTitle(title)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun setupAppCard() {
        // The screen works without the card; the listener is only attached if the XML declares it.
        val cardPreference = findPreference<SettingsAboutCardPreference>("PREF_APP_CARD") ?: return
        cardPreference.setOnAppIconClickListener(this)
    }

    // Icon clicks on the app card need no action on this screen.
    override fun onAppIconClick() {}

    private fun addMenuProvider() {
        // Because the provider is tied to viewLifecycleOwner, it is removed when the view is
        // destroyed, so a recreated view does not add a second provider; it is only active while
        // the fragment is resumed.
        activityContext.addMenuProvider(menuProvider(), viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun menuProvider() = object : MenuProvider {
        // No items are inflated; the provider exists only to receive the up button.
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}
        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            return handleHomeItem(menuItem)
        }
        override fun onPrepareMenu(menu: Menu) {}
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This call must come first because findPreference returns null until a preference screen
        // is set.
        setPreferencesFromResource(R.xml.settings_about, rootKey)
        setPreferenceSummaries()
        setupAppCard()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateSettingsScreen(inflater, container, super.onCreateView(inflater, container, savedInstanceState))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The superclass call runs first so that listView is attached before bindViews reads it.
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupInsets()
        setupToolbar()
        addMenuProvider()
        setPreferenceIcons()
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        val key = preference.key
        // Rows without a key, and keys not listed below, fall through with no action.
        if (key != null) {
            when (key) {
                "PREF_WEBSITE" -> activityContext.openUrl(getString(R.string.about_website_url))
                "PREF_PRIVACY" -> activityContext.openUrl(getString(R.string.about_privacy_url))
                "PREF_FACEBOOK" -> {
                    // The social rows log before opening, so the action is recorded even if the
                    // page fails to open.
                    AnalyticsLogger.logAction(activityContext, "follow_facebook")
                    activityContext.openUrl(getString(R.string.about_facebook_url))
                }
                "PREF_TWITTER" -> {
                    AnalyticsLogger.logAction(activityContext, "follow_twitter")
                    activityContext.openUrl(getString(R.string.about_twitter_url))
                }
                "PREF_REDDIT" -> {
                    AnalyticsLogger.logAction(activityContext, "follow_reddit")
                    activityContext.openUrl(getString(R.string.about_reddit_url))
                }
                "PREF_GOOGLE_PLAY" -> openStoreLink()
            }
        }
        // Returning true for every row, including unmatched ones, marks the click as handled, so
        // the superclass runs none of its own click handling.
        return true
    }
}
