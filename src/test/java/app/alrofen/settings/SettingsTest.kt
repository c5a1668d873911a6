/*
 * Robolectric tests for the settings screens opened from the list's toolbar menu. They cover the
 * main rows, support card and one-time announcement, and the premium upgrade row and beta menu
 * item. Interface pickers must store a value and show its label as the summary. Colours,
 * do-not-disturb and voice are premium features. The tests also cover the notification state and
 * full-screen request, the about screen and feedback mail. Finally they check the upgrade
 * migration that the application runs in onCreate. Helpers find the PreferenceFragmentCompat in
 * the container, tap dialog items by position and read back the stored preferences.
 */
package app.alrofen.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.alrofen.R
import app.alrofen.app
import app.alrofen.idle
import app.alrofen.main.MainActivity
import app.alrofen.main.MainApplication
import app.alrofen.prefs
import app.alrofen.settings2.ColorThemeDialog
import app.alrofen.settings2.FullScreenIntentDialog
import app.alrofen.settings2.LanguageDialog
import app.alrofen.settings2.NotificationPolicyDialog
import app.alrofen.settings2.SupportAnnouncementDialog
import app.alrofen.settings2.ThemeModeDialog
import app.alrofen.settings2.WeekStartDialog
import app.alrofen.startApp
import app.alrofen.tapRow
import app.alrofen.texts
import app.analytics.DialogHelper
import app.analytics.FeedbackDialog
import app.analytics.MessageDialog
import app.analytics.resolveThemeColor
import app.premium.PaywallFragment
import app.premium.PurchasePromptDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Edits the package info that Robolectric reports for the app, before the activity or
     * application reads it. The code defaults to 31, the current code the migration test expects.
     */
    private fun version(name: String, code: Long = 31) = shadowOf(app.packageManager)
        .getInternalMutablePackageInfo(app.packageName).apply { versionName = name; longVersionCode = code }

    /**
     * Marks the in-app purchase as owned, which turns the premium checks off.
     */
    private fun premium() = prefs.edit().putBoolean("PREF_PREMIUM_INAPP", true).commit()
    /** Open settings from the list's toolbar menu */
    private fun openSettings(announcementRead: Boolean = true): ActivityController<MainActivity> {
        // Written before startApp, so the settings screen sees the announcement flag when it first
        // opens.
        prefs.edit().putBoolean("PREF_SUPPORT_ANNOUNCEMENT_READ", announcementRead).commit()
        val controller = startApp()
        controller.get().findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        idle()
        return controller
    }

    /**
     * The cast fails the test if the container does not hold a preference screen.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat

    /**
     * Returns null when the key is not on the current screen, which is how the missing upgrade row
     * is checked.
     */
    private fun MainActivity.row(key: String) = screen().findPreference<Preference>(key)

    /**
     * Finds the view inside the settings list, such as the support card's buttons.
     */
    private fun MainActivity.tapView(id: Int) { screen().listView.findViewById<View>(id).performClick(); idle() }

    /**
     * Several dialogs of one type may be in the manager; the last one is the newest.
     */
    private inline fun <reified T : DialogFragment> MainActivity.dialog(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Tap a choice and return its label */
    private fun DialogFragment.choose(which: Int): String {
        val list = (dialog as AlertDialog).listView
        // The label is read before the click, while the dialog and its adapter still exist.
        val label = list.adapter.getItem(which).toString()
        list.performItemClick(null, which, 0); idle()
        return label
    }

    @Test
    fun settingsListShowsItsRowsTheSupportCardAndTheAnnouncementOnce() {
        val activity = openSettings(announcementRead = false).get()
        // The toolbar shows the up arrow on the settings screen.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        for (key in listOf("PREF_UPGRADE", "PREF_INTERFACE", "PREF_NOTIFICATIONS", "PREF_BACKUP", "PREF_SEND_FEEDBACK",
                "PREF_MANAGE_SUBSCRIPTION", "PREF_HELP_TRANSLATE", "PREF_ABOUT")) assertTrue(key, activity.row(key)!!.isVisible)
        // Pressing OK on the announcement must store it as read, so it is shown only once.
        activity.dialog<SupportAnnouncementDialog>().dialog!!.findViewById<View>(R.id.ok_button).performClick(); idle()
        assertTrue(prefs.getBoolean("PREF_SUPPORT_ANNOUNCEMENT_READ", false))

        activity.tapView(R.id.share)
        // Share opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        activity.tapView(R.id.rate)
        // Rate opens the store URL from resources.
        assertEquals(activity.getString(R.string.url_google_play), shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(3, activity.screen().listView.findViewById<LinearProgressIndicator>(R.id.progress).progress)
        activity.tapView(R.id.website)
        // The website button on the card opens the paywall under the PurchaseFragment tag.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PurchaseFragment") is PaywallFragment)
    }

    @Test
    fun premiumUserHasNoUpgradeRowAndABetaVersionHasTheInfoItem() {
        premium(); version("3.0 BETA")
        val activity = openSettings().get()
        // A premium user has no upgrade row at all, not just a hidden one.
        assertEquals(null, activity.row("PREF_UPGRADE"))
        val menu = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu
        // With this version name, the beta item is visible in the toolbar menu.
        assertTrue(menu.findItem(R.id.menu_item_beta).isVisible)
        menu.performIdentifierAction(R.id.menu_item_beta, 0); idle()
        // The beta dialog's title is the version name.
        assertEquals("3.0 BETA", activity.dialog<MessageDialog>().dialog!!.findViewById<TextView>(R.id.alertTitle).text)
    }

    @Test
    fun interfacePickersStoreTheValueAndTheSummaryShowsThePickersLabel() {
        val controller = openSettings()
        var activity = controller.get()
        activity.tapRow("PREF_INTERFACE")
        assertTrue(activity.screen() is SettingsInterfaceFragment)
        activity.tapRow("PREF_WEEK_START")
        // Item 1 is stored as 1, and its label becomes the row's summary.
        val sunday = activity.dialog<WeekStartDialog>().choose(1)
        assertEquals(1, prefs.getInt("PREF_WEEK_START", -1))
        assertEquals(sunday, activity.row("PREF_WEEK_START")!!.summary)

        activity.tapRow("PREF_THEME")
        // light: a night-mode switch would recreate the activities other tests left alive
        val light = activity.dialog<ThemeModeDialog>().choose(0)
        assertEquals(0, prefs.getInt("PREF_THEME", -1))
        // Choosing light also sets AppCompat's default night mode to MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(light, activity.row("PREF_THEME")!!.summary)

        activity.tapRow("PREF_LANGUAGE")
        val german = activity.dialog<LanguageDialog>().choose(2)
        // Item 2 stores the language code "de".
        assertEquals("de", prefs.getString("PREF_LANGUAGE", null))
        // The activity is fetched again from the controller, since the language change may replace
        // it.
        activity = controller.get()
        assertEquals("de", activity.resources.configuration.locales[0].language)
        assertEquals(german, activity.row("PREF_LANGUAGE")!!.summary)
    }

    @Test
    fun freeUserGetsThePurchasePromptForAPremiumColourWhileColourZeroApplies() {
        // A stored colour of 3 shows whether a refused choice leaves the old value in place.
        prefs.edit().putInt("PREF_THEME_COLOR", 3).commit()
        val controller = openSettings()
        var activity = controller.get()
        activity.tapRow("PREF_INTERFACE")
        activity.tapRow("PREF_THEME_COLOR")
        // Item 2 is a premium colour: the free user gets the prompt and the stored colour stays 3.
        activity.dialog<ColorThemeDialog>().choose(2)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") is PurchasePromptDialog)
        assertEquals(3, prefs.getInt("PREF_THEME_COLOR", -1))

        activity.tapRow("PREF_THEME_COLOR")
        // Item 0 is free, so it is stored and the fetched activity's primary colour changes to it.
        val default = activity.dialog<ColorThemeDialog>().choose(0)
        assertEquals(0, prefs.getInt("PREF_THEME_COLOR", -1))
        activity = controller.get()
        assertEquals(0xFF3F51B5.toInt(), activity.resolveThemeColor(androidx.appcompat.R.attr.colorPrimary))
        assertEquals(default, activity.row("PREF_THEME_COLOR")!!.summary)

        // Once premium, the same item 2 applies and changes colorPrimary.
        premium()
        activity.tapRow("PREF_THEME_COLOR")
        activity.dialog<ColorThemeDialog>().choose(2)
        assertEquals(0xFFC62828.toInt(), controller.get().resolveThemeColor(androidx.appcompat.R.attr.colorPrimary))
    }

    @Test
    fun dndAndVoiceArePremiumAndDndAsksForPolicyAccess() {
        val activity = openSettings().get()
        activity.tapRow("PREF_INTERFACE")
        for (key in listOf("PREF_PLAY_DND", "PREF_TIMERS_VOICE")) {
            activity.tapRow(key)
            assertTrue(activity.supportFragmentManager.findFragmentByTag("PremiumFeatureDialog") is PurchasePromptDialog)
            // With true as the default, a missing key counts as on. The assert only passes when
            // false was stored and the checkbox is unchecked.
            assertFalse(prefs.getBoolean(key, true) || (activity.row(key) as CheckBoxPreference).isChecked)
        }
        premium()
        activity.tapRow("PREF_TIMERS_VOICE")
        // Once premium, voice turns on straight away.
        assertTrue(prefs.getBoolean("PREF_TIMERS_VOICE", false))
        activity.tapRow("PREF_PLAY_DND")
        // Do-not-disturb opens the policy access dialog instead, and the preference stays stored
        // as false.
        activity.dialog<NotificationPolicyDialog>()
        assertFalse(prefs.getBoolean("PREF_PLAY_DND", true))
    }

    @Test
    fun notificationsShowTheStateOpenSystemSettingsAndAskForFullScreen() {
        val activity = openSettings().get()
        activity.tapRow("PREF_NOTIFICATIONS")
        assertTrue(activity.screen() is SettingsNotificationsFragment)
        // The state row's summary reads ON in this setup.
        assertEquals("ON", activity.row("PREF_NOTIFICATIONS_STATE")!!.summary)
        activity.tapRow("PREF_NOTIFICATIONS_STATE")
        // Tapping it opens the system's notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.tapRow("PREF_NOTIFICATIONS_FULL_SCREEN")
        activity.dialog<FullScreenIntentDialog>()
        // Full-screen opens its own dialog first and does not switch the preference on.
        assertFalse(prefs.getBoolean("PREF_NOTIFICATIONS_FULL_SCREEN", true))
    }

    @Test
    fun aboutShowsTheVersionAndALinkWithoutAnAppGivesAToast() {
        version("2.4.1")
        val activity = openSettings().get()
        activity.tapRow("PREF_ABOUT")
        assertTrue(activity.screen() is SettingsAboutFragment)
        // Some text on the screen holds both the version name and "(Free)" for a user without the
        // purchase.
        assertTrue(activity.screen().requireView().texts().any { "2.4.1" in it && "(Free)" in it })
        assertEquals("Website" to "NEWS AND HELP", activity.row("PREF_WEBSITE")!!.run { title to summary })
        activity.tapRow("PREF_WEBSITE")
        // No activity handles the website link here, so the app shows the no-app toast.
        assertEquals(activity.getString(R.string.no_suitable_app_found), ShadowToast.getTextOfLatestToast())
        // The up button returns to the main settings list.
        shadowOf(activity).clickMenuItem(android.R.id.home); idle()
        assertTrue(activity.screen() is SettingsFragment)
    }

    @Test
    fun feedbackMailsTheTechnicalReportOrSaysThereIsNoEmailApp() {
        val activity = openSettings().get()
        fun send(type: Int) {
            activity.tapRow("PREF_SEND_FEEDBACK")
            // Picks the feedback type from the FeedbackDialog by position.
            activity.dialog<FeedbackDialog>().choose(type)
            // the report is built once the speech engine is ready
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS); idle()
        }
        // With no mail app installed, type 2 ends in a DialogHelper dialog.
        send(2)
        activity.dialog<DialogHelper>()

        // A mail activity that can handle mailto SENDTO intents is registered for the second
        // attempt.
        val mail = ComponentName("mail.app", "mail.app.Compose")
        val pm = shadowOf(app.packageManager).apply { addActivityIfNotPresent(mail) }
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        // Robolectric resolves the intent, not its mailto: selector as the platform does
        pm.addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND))
        // Type 0 is a suggestion, so the mail's subject starts with Suggestion.
        send(0)
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT)!!.startsWith("Suggestion"))
        // The report is attached as a stream URI and read back through the content resolver.
        val report = app.contentResolver.openInputStream(email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
            .bufferedReader().readText()
        assertTrue(report.contains("---DEVICE---") && report.contains("Version: Free"))
    }

    @Test
    fun upgradeMigratorAtProcessStartFlagsTheFirstRunAndResetsAnUnknownLanguageOnUpgrade() {
        // With no last version code stored, onCreate flags a first run through PREF_NEW_REWARD and
        // stores 31.
        version("2.0", 31)
        (app as MainApplication).onCreate()
        assertTrue(prefs.getBoolean("PREF_NEW_REWARD", false))
        assertEquals(31, prefs.getInt("PREF_LAST_VERSION_CODE", 0))

        // Stands for an upgrade from code 25, with an unknown language code and a saved review
        // date.
        prefs.edit().putInt("PREF_LAST_VERSION_CODE", 25).putString("PREF_LANGUAGE", "xx").putString("PREF_LAST_REVIEW_DATE", "20250101").commit()
        (app as MainApplication).onCreate()
        // The unknown language is reset to "default", the colour-theme announcement is flagged and
        // the review date is removed. The stored code becomes 31.
        assertEquals("default", prefs.getString("PREF_LANGUAGE", null))
        assertTrue(prefs.getBoolean("PREF_SHOW_ANNOUNCEMENT_THEME_COLORS", false))
        assertFalse(prefs.contains("PREF_LAST_REVIEW_DATE"))
        assertEquals(31, prefs.getInt("PREF_LAST_VERSION_CODE", 0))
    }
}
