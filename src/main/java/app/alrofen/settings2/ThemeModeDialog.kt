/*
 * Lets the user pick light or dark theme mode, plus a system option on Android 10 and later, and
 * stores the value under PREF_THEME. loadOptions builds the value and label lists for the running
 * SDK level. showThemeChoices then checks the stored mode, and saveTheme writes the tapped one and
 * closes the dialog. Nothing here applies the mode; the code only writes the preference.
 */
package app.alrofen.settings2

import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

class ThemeModeDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var themeValues: IntArray
    private lateinit var themeDescriptions: Array<String>

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun getThemeMode(): Int {
        // The default differs by SDK level. From Android 10 (Q) it is 2, the system entry, and
        // before that it is 0, light, since older versions offer no system entry.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sharedPrefs.getInt("PREF_THEME", 2)
        } else {
            sharedPrefs.getInt("PREF_THEME", 0)
        }
    }

    private fun loadOptions() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            themeValues = intArrayOf(0, 1, 2)
            themeDescriptions = arrayOf(
                getString(R.string.theme_light).uppercase(Locale.ROOT),
                getString(R.string.theme_dark).uppercase(Locale.ROOT),
                getString(R.string.theme_system).uppercase(Locale.ROOT)
            )
        } else {
            themeValues = intArrayOf(0, 1)
            themeDescriptions = arrayOf(
                getString(R.string.theme_light).uppercase(Locale.ROOT),
                getString(R.string.theme_dark).uppercase(Locale.ROOT)
            )
        }
    }

    private fun showThemeChoices() {
        val themeMode = getThemeMode()
        var themeChecked = 0
        // If the stored value has no entry, as when 2 is read on an older device, the first entry
        // stays checked.
        for (i in themeValues.indices) {
            if (themeValues[i] == themeMode) {
                themeChecked = i
                break
            }
        }
        builder.setSingleChoiceItems(themeDescriptions, themeChecked) { dialog: DialogInterface?, which: Int ->
            saveTheme(dialog, which)
        }
    }

    private fun saveTheme(dialog: DialogInterface?, which: Int) {
        // Values equal their positions, so tapping the second entry stores 1.
        sharedPrefs.edit().putInt(
            "PREF_THEME", themeValues[which]
        ).apply()
        dismiss()
    }

    private fun setTitleText() {
        builder.setTitle(R.string.theme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadOptions()
        initBuilder()
        setTitleText()
        showThemeChoices()
        return createDialog()
    }
}
