/*
 * Shows the app's notification settings as a preference screen and keeps it in step with the
 * system. It labels and tints three entries, reports whether notifications are on, and clears the
 * full-screen checkbox whenever canUseFullScreenIntent returns false. onCreate fetches the
 * activity, default SharedPreferences and NotificationManager, and onCreatePreferences and
 * onViewCreated build the list, toolbar, menu and insets. onResume refreshes everything and only
 * then starts listening for preference changes, so a tick by the user can bring up
 * FullScreenIntentDialog. The keys are plain strings that must match the preference XML; otherwise
 * findPreference returns null and the `?.` calls skip that entry silently.
 */
package app.alrofen.settings

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import app.alrofen.R

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

import app.alrofen.settings2.FullScreenIntentDialog

import app.analytics.canUseFullScreenIntent
import app.analytics.getTintedDrawable
import app.analytics.resolveThemeColor

class SettingsNotificationsFragment :
    PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These are set in onCreate before the superclass call. Reading them any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var notificationManager: NotificationManager

    private lateinit var mainLayout: View
    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var recyclerView: RecyclerView


    /**
     * setSummaries must follow setPreferencesFromResource, because findPreference finds nothing
     * until the XML has been inflated.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_notifications, rootKey)
        setSummaries()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        resolveActivity()
        initServices()
        // resolveActivity must run before initServices, which reads activityContext. Both finish
        // before super.onCreate runs.
        super.onCreate(savedInstanceState)
    }

    /**
     * The view built by super, which holds the preference list, goes to inflateSettingsScreen, and
     * that method's result becomes the fragment's root. bindViews later looks up mainLayout,
     * toolbar and appBarLayout in that root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateSettingsScreen(inflater, container, super.onCreateView(inflater, container, savedInstanceState))

    /**
     * bindViews must run first, because applyWindowInsets and setupToolbar read the lateinit view
     * fields it assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyWindowInsets()
        setupToolbar()
        setupMenu()
        applyIcons()
    }

    override fun onResume() {
        super.onResume()
        refreshAll()

        // Lets the app bar lift once the preference list is scrolled.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
        // Registered only after refreshAll, so a reset made there doesn't reach
        // onSharedPreferenceChanged and opens no dialog. It is removed again in onPause.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        // While paused, changes don't trigger the dialog; refreshAll deals with them on the next
        // resume.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }


    private fun resolveActivity() {
        activityContext = requireActivity()
    }

    private fun initServices() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        notificationManager = activityContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.mainLayout)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)
        // listView is the RecyclerView that PreferenceFragmentCompat creates for the preferences.
        recyclerView = listView
    }


    private fun setSummaries() {
        // The state and full-screen entries get new titles, and the info entry gets a summary, all
        // upper-cased.
        findPreference<Preference>("PREF_NOTIFICATIONS_STATE")
            ?.setTitle(getString(R.string.notifications_title).uppercase())

        findPreference<Preference>("PREF_NOTIFICATIONS_FULL_SCREEN")
            ?.setTitle(getString(R.string.s_notifications_full_screen_desc).uppercase())

        findPreference<Preference>("PREF_FULL_SCREEN_INFO")
            ?.setSummary(getString(R.string.s_notifications_full_screen_info).uppercase())
    }

    private fun applyIcons() {
        // The theme colour is resolved once and used to tint all three icons.
        val iconTint: Int =
            activityContext.resolveThemeColor(R.attr.alrofen_icon_tint)

        setPreferenceIcon(
            "PREF_NOTIFICATIONS_STATE",
            R.drawable.ic_settings,
            iconTint
        )

        setPreferenceIcon(
            "PREF_NOTIFICATIONS_FULL_SCREEN",
            R.drawable.ic_info5,
            iconTint
        )

        setPreferenceIcon(
            "PREF_FULL_SCREEN_INFO",
            R.drawable.ic_info4,
            iconTint
        )
    }

    private fun setPreferenceIcon(key: String, resId: Int, color: Int) {
        val icon = activityContext.getTintedDrawable(resId, color)
        findPreference<Preference>(key)?.setIcon(icon)
    }


    /**
     * Returns true for every key, so each click counts as handled. Only the state entry acts here;
     * a change to the full-screen checkbox arrives through onSharedPreferenceChanged instead.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "PREF_NOTIFICATIONS_STATE") {
            openNotificationSettings()
        }
        return true
    }

    private fun openNotificationSettings() {
        // Opens the system's notification page for this package. onResume refreshes the summary
        // once the user comes back.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, activityContext.packageName)
        }
        startActivity(intent)
    }


    /**
     * Called for any change while the fragment is resumed, and key may be null. Only the
     * full-screen key acts. The reset inside showFullScreenPermissionDialog writes false and calls
     * back here; the first check then returns early, so no second dialog opens.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String?,
    ) {
        if (key == "PREF_NOTIFICATIONS_FULL_SCREEN") {
            showFullScreenPermissionDialog()
        }
    }

    /**
     * The silent counterpart, run from refreshAll: a stored true that fails canUseFullScreenIntent
     * is turned back to false without a dialog.
     */
    private fun checkFullScreenPermission() {
        if (!sharedPrefs.getBoolean("PREF_NOTIFICATIONS_FULL_SCREEN", false)) return
        if (canUseFullScreenIntent(activityContext)) return

        resetFullScreenPreference("PREF_NOTIFICATIONS_FULL_SCREEN")
    }

    // Turns the option back off and shows the dialog when full-screen intents can't be used
    private fun showFullScreenPermissionDialog() {
        if (!sharedPrefs.getBoolean("PREF_NOTIFICATIONS_FULL_SCREEN", false)) return
        if (canUseFullScreenIntent(activityContext)) return

        resetFullScreenPreference("PREF_NOTIFICATIONS_FULL_SCREEN")

        // The dialog is attached to the activity's fragment manager with no tag.
        FullScreenIntentDialog()
            .show(activityContext.supportFragmentManager, null)
    }


    /**
     * The checkbox is enabled only while notifications are on for the app; its checked value is
     * left unchanged.
     */
    private fun updateFullScreenState() {
        setPreferenceEnabled(
            "PREF_NOTIFICATIONS_FULL_SCREEN",
            notificationManager.areNotificationsEnabled(),
        )
    }

    /**
     * The summary reads on or off, upper-cased, and is recomputed on every resume.
     */
    private fun updateStateSummary() {
        findPreference<Preference>("PREF_NOTIFICATIONS_STATE")?.let { preference ->
            if (notificationManager.areNotificationsEnabled()) {
                preference.setSummary(getString(R.string.notifications_state_on).uppercase())
            } else {
                preference.setSummary(getString(R.string.notifications_state_off).uppercase())
            }
        }
    }

    private fun setPreferenceEnabled(key: String, enabled: Boolean) {
        findPreference<Preference>(key)?.setEnabled(enabled)
    }


    /**
     * Both the stored value and the visible checkbox are set to false. apply updates the in-memory
     * value at once, so a later getBoolean already reads false.
     */
    private fun resetFullScreenPreference(key: String) {
        sharedPrefs.edit().putBoolean(key, false).apply()
        findPreference<CheckBoxPreference>(key)?.setChecked(false)
    }

    /**
     * The order is summary, then the clearing of a disallowed full-screen value, then the enabled
     * state.
     */
    private fun refreshAll() {
        updateStateSummary()
        checkFullScreenPermission()
        updateFullScreenState()
    }


    private fun setupToolbar() {
        // The cast throws if the host isn't an AppCompatActivity. If no support action bar
        // results, the method stops before setting the title.
        val compatActivity = activityContext as AppCompatActivity
        compatActivity.setSupportActionBar(toolbar)

        val actionBar = compatActivity.supportActionBar ?: return
        actionBar.setTitle(R.string.notifications_title)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun setupMenu() {
        // The provider is tied to the view's lifecycle and the RESUMED state, so it handles items
        // only while resumed and is removed with the view. onCreateMenu adds nothing.
        activityContext.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean = handleNavigation(menuItem)
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED,
        )
    }

    private fun handleNavigation(menuItem: MenuItem): Boolean {
        // The up arrow pops the fragment back stack. Other items return false, so the activity or
        // other providers can handle them.
        return if (menuItem.itemId == android.R.id.home) {
            activityContext.supportFragmentManager.popBackStack()
            true
        } else false
    }


    private fun applyWindowInsets() {
        // Top, left and right insets become margins on mainLayout. The bottom inset becomes list
        // padding, so the last rows can scroll clear of the navigation bar or keyboard. Example:
        // with a 48px navigation bar and a 300px keyboard, the padding is the larger value, 300.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
            )

            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = bars.top
            params.bottomMargin = 0
            params.leftMargin = bars.left
            params.rightMargin = bars.right
            mainLayout.layoutParams = params

            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                bars.bottom
            )

            // CONSUMED keeps child views from applying the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }
}
