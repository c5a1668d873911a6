/*
 * Shows a single-choice dialog of five theme colors and stores the picked one as an int under
 * PREF_THEME_COLOR in the default shared preferences. onCreateDialog runs its steps in a fixed
 * order: it fetches the activity, loads the premium state and the labels, then gives the builder
 * its title and choice list before building the dialog. The premium flag read in loadOptions
 * decides both the label marker and whether a non-default pick is saved or a purchase prompt opens
 * instead. Any tap on an entry closes the dialog.
 */
package app.alrofen.settings2

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.premium.BillingManager
import app.premium.PurchasePromptDialog
import java.util.Locale

class ColorThemeDialog : AppCompatDialogFragment() {

    /**
     * Set once in loadOptions before the labels are built, because getUpperCaseLabel reads it;
     * until then it is false.
     */
    private var isPremium = false
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var themeColorValues: IntArray
    private lateinit var themeColorDescriptions: Array<String>

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    // Non-default colors are marked as premium for users without premium access
    private fun getUpperCaseLabel(id: Int): String {
        // The default color never gets the marker. For example, a free user sees the default label
        // plain but the blue label followed by the premium_icon string in parentheses, all
        // upper-cased with Locale.ROOT so the casing does not depend on the device locale.
        return if (id == R.string.theme_color_default) {
            getString(id).uppercase(Locale.ROOT)
        } else if (isPremium) {
            getString(id).uppercase(Locale.ROOT)
        } else {
            (getString(id) +
                " (" + getString(R.string.premium_icon) + ")")
                .uppercase(Locale.ROOT)
        }
    }

    private fun loadOptions() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        isPremium = BillingManager.isPremium(activityContext)
        // Stored values equal their list positions, so index 0 is the free default color.
        themeColorValues = intArrayOf(0, 1, 2, 3, 4)
        themeColorDescriptions = arrayOf(
            getUpperCaseLabel(R.string.theme_color_default),
            getUpperCaseLabel(R.string.theme_color_blue),
            getUpperCaseLabel(R.string.theme_color_red),
            getUpperCaseLabel(R.string.theme_color_green),
            getUpperCaseLabel(R.string.theme_color_purple)
        )
    }

    private fun saveThemeColor(which: Int) {
        // Choice 0 is saved for everyone, and other choices need premium. For free users the
        // preference stays unchanged and the purchase prompt opens on the activity's fragment
        // manager.
        if (which == 0) {
            sharedPrefs.edit()
                .putInt("PREF_THEME_COLOR", themeColorValues[which]).apply()
        } else if (isPremium) {
            sharedPrefs.edit()
                .putInt("PREF_THEME_COLOR", themeColorValues[which]).apply()
        } else {
            PurchasePromptDialog.newInstance(
                R.drawable.ic_premium,
                R.string.premium_ad_message_1
            ).show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
        }
    }

    private fun showColorChoices() {
        val themeColor = sharedPrefs.getInt("PREF_THEME_COLOR", 0)
        var itemChecked = 0
        // Finds the list position of the stored value, so a stored 3 checks position 3. If the key
        // is missing the default 0 checks the first entry, and an unknown value also leaves the
        // first entry checked.
        for (i in themeColorValues.indices) {
            if (themeColorValues[i] == themeColor) {
                itemChecked = i
                break
            }
        }
        builder.setSingleChoiceItems(themeColorDescriptions, itemChecked) { dialog: DialogInterface?, which: Int ->
            saveThemeColor(which)
            // Runs after every tap, including when only the purchase prompt was shown.
            dismiss()
        }
    }

    private fun setTitleText() {
        builder.setTitle(
            getString(R.string.theme) + " > " + getString(R.string.theme_color)
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadOptions()
        initBuilder()
        setTitleText()
        showColorChoices()
        return createDialog()
    }
}
