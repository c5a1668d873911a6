/*
 * Shows and edits the app's interface settings: language, week start, light or dark theme, theme
 * color, do-not-disturb during play, vibration and voice for timers. Preference clicks open choice
 * dialogs or premium prompts. Stored values then come back through the shared-preference listener,
 * which updates summaries, reapplies night mode or recreates the activity. The listener is
 * registered only between onResume and onPause, and each onResume first resyncs every summary and
 * the do-not-disturb toggle. The theme option lists differ by SDK level, with a system-default
 * mode only from Android Q.
 */
package app.alrofen.settings

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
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
import app.alrofen.settings2.NotificationPolicyDialog
import app.alrofen.settings2.LanguageDialog
import app.alrofen.settings2.ColorThemeDialog
import app.alrofen.settings2.ThemeModeDialog
import app.alrofen.settings2.WeekStartDialog
import app.premium.BillingManager
import app.premium.PurchasePromptDialog
import app.alrofen.reminder.createNotificationChannels
import app.analytics.applyNightMode
import app.analytics.getFullWeekdayNames
import app.analytics.getTintedDrawable
import app.analytics.hasVibrator
import app.analytics.resolveThemeColor

/**
 * Also serves as its own SharedPreferences listener. Every lateinit field is filled either in
 * onCreate (data, services, arrays) or in onViewCreated (views), and later steps rely on that
 * split.
 */
class SettingsInterfaceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var notificationManager: NotificationManager
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var themeValues: IntArray
    private lateinit var themeDescriptions: Array<String>
    private lateinit var themeColorValues: IntArray
    private lateinit var themeColorDescriptions: Array<String>
    private lateinit var languageValues: Array<String>
    private lateinit var languageDescriptions: Array<String>
    private lateinit var weekDayNamesFull: Array<String>

    /**
     * The activity and resources must be loaded before super.onCreate. The base class builds the
     * preference tree there through onCreatePreferences, and hideVibrationIfUnsupported reads
     * activityContext, which would otherwise throw because it is not yet initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        captureActivity()
        loadResources()
        super.onCreate(savedInstanceState)
    }

    /**
     * Unregistering here means preference writes made while paused are not handled as events.
     * onResume catches up on them through refreshSummaries.
     */
    override fun onPause() {
        unregisterPreferenceListener()
        super.onPause()
    }

    /**
     * refreshSummaries runs before the listener is registered, so a reset it makes to the
     * do-not-disturb value does not come back as a change event.
     */
    override fun onResume() {
        super.onResume()
        refreshSummaries()
        configureAppBarLifting()
        registerPreferenceListener()
    }

    /**
     * Dispatches on the changed key; any other key, or a null key, is ignored. A language change
     * recreates the notification channels before recreating the activity, so the channels are
     * rebuilt for the new language. A theme color change only recreates the activity, while a
     * theme mode change updates its summary and applies night mode without recreating.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "PREF_LANGUAGE" -> handleLanguageChange()
            "PREF_THEME_COLOR" -> refreshActivityUi()
            "PREF_THEME" -> {
                updateThemeSummary()
                activityContext.applyNightMode()
            }
            "PREF_WEEK_START" -> updateWeekStartSummary()
            "PREF_PLAY_DND" -> showDndPermissionPrompt()
        }
    }

    /**
     * Builds the base preference view through super first, so the preference list exists. It then
     * hands that view, with the inflater and container, to inflateSettingsScreen, whose result
     * becomes the fragment's root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflateSettingsScreen(inflater, container, super.onCreateView(inflater, container, savedInstanceState))

    /**
     * The view-dependent setup must come after super.onViewCreated and bindViews, because the
     * inset listener, toolbar and list all use the fields bound there.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyInitialMargins()
        configureToolbar()
        configureMenu()
        applyIcons()
    }

    /**
     * Returns true for every preference, so the click counts as handled even for keys not listed.
     * For the two checkbox keys the premium helpers clear the toggle again when the user is not
     * premium.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "PREF_LANGUAGE" -> showDialog(LanguageDialog())
            "PREF_WEEK_START" -> showDialog(WeekStartDialog())
            "PREF_THEME" -> showDialog(ThemeModeDialog())
            "PREF_THEME_COLOR" -> showDialog(ColorThemeDialog())
            "PREF_PLAY_DND" -> showDndPremiumDialog()
            "PREF_TIMERS_VOICE" -> showVoicePremiumDialog()
        }
        return true
    }

    /**
     * Titles set in code replace those in the XML. The vibration check runs here, while the tree
     * is first built.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_interface, rootKey)
        setPreferenceLabels()
        hideVibrationIfUnsupported()
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun loadResources() {
        initializePreferences()
        initializeSystemServices()
        initializeResourceArrays()
        initializeThemeData()
    }

    private fun initializePreferences() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    }

    private fun initializeSystemServices() {
        notificationManager = activityContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * weekDayNamesFull must hold at least seven names, because updateWeekStartSummary reads index
     * 6.
     */
    private fun initializeResourceArrays() {
        languageValues = resources.getStringArray(R.array.languages_values)
        languageDescriptions = resources.getStringArray(R.array.languages_descriptions)
        weekDayNamesFull = activityContext.getFullWeekdayNames()
    }

    /**
     * Values and descriptions are parallel arrays, where a value's position selects its label. On
     * Q and later, mode 2 maps to the system label; below Q only 0 and 1 exist.
     */
    private fun initializeThemeData() {
        themeValues = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intArrayOf(0, 1, 2)
        } else {
            intArrayOf(0, 1)
        }
        themeDescriptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                getString(R.string.settings_interface_theme_light),
                getString(R.string.settings_interface_theme_dark),
                getString(R.string.theme_system)
            )
        } else {
            arrayOf(
                getString(R.string.settings_interface_theme_light),
                getString(R.string.settings_interface_theme_dark)
            )
        }
        themeColorValues = intArrayOf(0, 1, 2, 3, 4)
        themeColorDescriptions = arrayOf(
            getString(R.string.theme_color_default),
            getString(R.string.theme_color_blue),
            getString(R.string.theme_color_red),
            getString(R.string.theme_color_green),
            getString(R.string.theme_color_purple)
        )
    }

    /**
     * The ime type is included, so while the keyboard is open its height becomes the list's bottom
     * padding. Returning CONSUMED stops the insets from reaching child views, which keeps them
     * from padding a second time.
     */
    private fun applyInitialMargins() {
        // moves the layout out of the system bars and pads the list's bottom instead of the layout's
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            )
            val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = insets.top
            params.bottomMargin = 0
            params.leftMargin = insets.left
            params.rightMargin = insets.right
            mainLayout.layoutParams = params
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                insets.bottom
            )
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Lifting follows the list's scroll, so the app bar gains elevation once the list is scrolled
     * away from its top.
     */
    private fun configureAppBarLifting() {
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
    }

    /**
     * Assumes the host is an AppCompatActivity; the cast throws otherwise. If no action bar
     * results, the title and up button are skipped.
     */
    private fun configureToolbar() {
        val appCompatActivity = activityContext as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)
        val actionBar = appCompatActivity.supportActionBar ?: return
        actionBar.setTitle(R.string.settings_interface)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowHomeEnabled(true)
    }

    /**
     * Tied to the view lifecycle and the RESUMED state, so the provider acts only while the
     * fragment is resumed and is dropped when its view is destroyed.
     */
    private fun configureMenu() {
        activityContext.addMenuProvider(createHomeMenuProvider(), viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun applyIcons() {
        setPreferenceIcons()
    }

    /**
     * Setting isChecked on the preference also stores false. A device without a vibrator therefore
     * ends up with the option stored off and locked.
     */
    private fun hideVibrationIfUnsupported() {
        val vibrationPref = findPreference<CheckBoxPreference>("PREF_TIMERS_VIBRATION") ?: return
        if (!activityContext.hasVibrator()) {
            vibrationPref.isChecked = false
            vibrationPref.isEnabled = false
        }
    }

    /**
     * By the time this runs the checkbox has already flipped. For a non-premium user it is forced
     * back to false before the purchase prompt appears.
     */
    private fun showVoicePremiumDialog() {
        if (!BillingManager.isPremium(activityContext)) {
            resetPreferenceToggle("PREF_TIMERS_VOICE")
            PurchasePromptDialog.newInstance(R.drawable.logo_voice, R.string.premium_voice).show(
                activityContext.supportFragmentManager,
                "PremiumFeatureDialog"
            )
        }
    }

    private fun showDndPremiumDialog() {
        if (!BillingManager.isPremium(activityContext)) {
            resetPreferenceToggle("PREF_PLAY_DND")
            PurchasePromptDialog.newInstance(R.drawable.logo_dnd, R.string.premium_dnd).show(
                activityContext.supportFragmentManager,
                "PremiumFeatureDialog"
            )
        }
    }

    private fun registerPreferenceListener() {
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)
    }

    private fun unregisterPreferenceListener() {
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Each update reads only the stored value, so the order among these calls does not matter.
     */
    private fun refreshSummaries() {
        updateLanguageSummary()
        updateWeekStartSummary()
        updateThemeColorSummary()
        updateThemeSummary()
        syncDndPreferenceStateWithPermission()
    }

    private fun handleLanguageChange() {
        createNotificationChannels(activityContext)
        recreateActivity()
    }

    private fun refreshActivityUi() {
        recreateActivity()
    }

    private fun recreateActivity() {
        activityContext.recreate()
    }

    /**
     * onCreateMenu adds no items; the provider exists only to catch the home (up) button from the
     * toolbar.
     */
    private fun createHomeMenuProvider(): MenuProvider {
        return object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = Unit

            override fun onPrepareMenu(menu: Menu) = Unit

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleHomeItem(menuItem)
            }
        }
    }

    /**
     * Up pops this fragment's back stack entry instead of finishing the activity. Returning false
     * for other items lets other providers handle them.
     */
    private fun handleHomeItem(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            activityContext.supportFragmentManager.popBackStack()
            return true
        }
        return false
    }

    /**
     * Passes a null tag, so repeated clicks can stack several copies of the same dialog.
     */
    private fun showDialog(dialog: DialogFragment) {
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * An unknown stored language gives index -1, and the summary is left unchanged. For example,
     * stored "default" shows the description at the matching position, if "default" appears in
     * languageValues.
     */
    private fun updateLanguageSummary() {
        val languagePreference = findPreference<Preference>("PREF_LANGUAGE") ?: return
        val currentLanguage = sharedPrefs.getString("PREF_LANGUAGE", "default")
        val languageIndex = languageValues.indexOf(currentLanguage)
        if (languageIndex == -1) return
        val languageName = languageDescriptions[languageIndex]
        languagePreference.summary = languageName.uppercase()
    }

    /**
     * With no stored value the default 2 selects index 0. A stored 1 selects index 6, and any
     * value outside 0 to 2 falls back to index 5, the same as 0.
     */
    private fun updateWeekStartSummary() {
        val weekStartPreference = findPreference<Preference>("PREF_WEEK_START") ?: return
        val currentWeekStart = sharedPrefs.getInt("PREF_WEEK_START", 2)
        // maps the stored week-start value to an index of the weekday names
        val weekdayIndex = when (currentWeekStart) {
            0 -> 5
            1 -> 6
            2 -> 0
            else -> 5
        }
        val weekdayName = weekDayNamesFull[weekdayIndex]
        weekStartPreference.summary = weekdayName.uppercase()
    }

    /**
     * The values are 0 to 4 in order, so a stored color id equals its description index. A stored
     * 7 gives -1 and leaves the summary unchanged.
     */
    private fun updateThemeColorSummary() {
        val themeColorPreference = findPreference<Preference>("PREF_THEME_COLOR") ?: return
        val currentColorThemeId = sharedPrefs.getInt("PREF_THEME_COLOR", 0)
        val themeColorIndex = themeColorValues.indexOf(currentColorThemeId)
        if (themeColorIndex == -1) return
        val colorName = themeColorDescriptions[themeColorIndex]
        themeColorPreference.summary = colorName.uppercase()
    }

    /**
     * On a pre-Q device a stored 2 is not in themeValues, so the summary keeps its previous text.
     */
    private fun updateThemeSummary() {
        val themePreference = findPreference<Preference>("PREF_THEME") ?: return
        val currentTheme = getThemeMode()
        val themeIndex = themeValues.indexOf(currentTheme)
        if (themeIndex == -1) return
        val themeName = themeDescriptions[themeIndex]
        themePreference.summary = themeName.uppercase()
    }

    /**
     * The defaults match the arrays built in initializeThemeData: system (2) on Q and later, light
     * (0) before.
     */
    private fun getThemeMode(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sharedPrefs.getInt("PREF_THEME", 2)
        } else {
            sharedPrefs.getInt("PREF_THEME", 0)
        }
    }

    /**
     * Clears the stored do-not-disturb flag when policy access has been revoked since it was
     * enabled. If the flag is off or access is granted, nothing changes.
     */
    private fun syncDndPreferenceStateWithPermission() {
        val isDndEnabled = sharedPrefs.getBoolean("PREF_PLAY_DND", false)
        if (!isDndEnabled || notificationManager.isNotificationPolicyAccessGranted) return
        resetPreferenceToggle("PREF_PLAY_DND")
    }

    /**
     * Runs only for premium users who have just turned the option on without notification-policy
     * access. The reset writes false, which fires this handler again. That second call sees false
     * and stops, so there is no loop.
     */
    private fun showDndPermissionPrompt() {
        if (BillingManager.isPremium(activityContext)) {
            if (sharedPrefs.getBoolean("PREF_PLAY_DND", false)) {
                if (!notificationManager.isNotificationPolicyAccessGranted) {
                    resetPreferenceToggle("PREF_PLAY_DND")
                    showDialog(NotificationPolicyDialog())
                }
            }
        }
    }

    /**
     * Both steps are needed: the write updates the stored value, and the checkbox's shown state is
     * set separately from it. The ?. skips the UI step when the key is not in the tree.
     */
    private fun resetPreferenceToggle(key: String) {
        sharedPrefs.edit { putBoolean(key, false) }
        val checkBoxPreference = findPreference<CheckBoxPreference>(key)
        checkBoxPreference?.isChecked = false
    }

    /**
     * The category entries get titles too. Keys missing from the XML are skipped silently by the
     * helpers.
     */
    private fun setPreferenceLabels() {
        setPreferenceTitle("PREF_LANGUAGE", R.string.textui_language)
        setPreferenceTitle("PREF_WEEK_START", R.string.textui_week_starts_on)
        setPreferenceTitle("PREF_THEME_CATEGORY", R.string.settings_interface_theme)
        setPreferenceTitle("PREF_THEME", R.string.settings_interface_theme)
        setPreferenceTitle("PREF_THEME_COLOR", R.string.settings_interface_theme_color)
        setPreferenceTitle("PREF_PLAY_CATEGORY", R.string.textui_remind_me)
        setPreferenceTitle("PREF_PLAY_SCREEN_ON", R.string.settings_play_screen_on)
        setPreferenceTitle("PREF_PLAY_DND", R.string.settings_play_dnd)
        setPreferenceTitle("PREF_TIMERS_CATEGORY", R.string.settings_timers)
        setPreferenceTitle("PREF_TIMERS_VIBRATION", R.string.settings_timers_notification_vibration)
        setPreferenceTitle("PREF_TIMERS_VOICE", R.string.settings_timers_voice)
        setPreferenceSummary("PREF_VOICE_INFO", R.string.premium_voice_info)
    }

    /**
     * Every icon is tinted with the current theme's primary color, so after a theme color change
     * the activity recreation re-tints them.
     */
    private fun setPreferenceIcons() {
        val color = activityContext.resolveThemeColor(R.attr.colorPrimary)
        setPreferenceIcon("PREF_THEME", R.drawable.icons_theme, color)
        setPreferenceIcon("PREF_THEME_COLOR", R.drawable.icons_theme_v2, color)
        setPreferenceIcon("PREF_LANGUAGE", R.drawable.button_language, color)
        setPreferenceIcon("PREF_WEEK_START", R.drawable.button_calendar, color)
        setPreferenceIcon("PREF_PLAY_SCREEN_ON", R.drawable.button_play_screen_on, color)
        setPreferenceIcon("PREF_PLAY_DND", R.drawable.button_play_dnd, color)
        setPreferenceIcon("PREF_TIMERS_VIBRATION", R.drawable.icons_vibration, color)
        setPreferenceIcon("PREF_TIMERS_VOICE", R.drawable.icons_voice, color)
        setPreferenceIcon("PREF_VOICE_INFO", R.drawable.button_voice_info, color)
    }

    private fun setPreferenceIcon(key: String, @DrawableRes iconResId: Int, color: Int) {
        val icon = activityContext.getTintedDrawable(iconResId, color)
        findPreference<Preference>(key)?.icon = icon
    }

    /**
     * uppercase() in Kotlin is locale-independent, so the shown titles do not change with the
     * device locale's casing rules.
     */
    private fun setPreferenceTitle(key: String, @StringRes titleResId: Int) {
        findPreference<Preference>(key)?.let { preference ->
            preference.title = getString(titleResId).uppercase()
        }
    }

    private fun setPreferenceSummary(key: String, @StringRes summaryResId: Int) {
        findPreference<Preference>(key)?.let { preference ->
            preference.summary = getString(summaryResId).uppercase()
        }
    }

    /**
     * listView is the base class's own RecyclerView. It is only available after
     * super.onViewCreated, which is why bindViews is called after it.
     */
    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.mainLayout)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.appBarLayout)
        recyclerView = listView
    }
}
