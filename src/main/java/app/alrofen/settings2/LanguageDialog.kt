/*
 * Shows a single-choice list of languages from two parallel resource arrays and stores the picked
 * value under PREF_LANGUAGE in the default shared preferences. loadLanguages must run before
 * showLanguageList, because the list needs both arrays and the preferences loaded. The stored
 * value is matched against the values array to preselect its row, and a tap saves the value at the
 * same index and closes the dialog.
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

class LanguageDialog : AppCompatDialogFragment() {
    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var languageValues: Array<String>
    private lateinit var languageDescriptions: Array<String>

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun loadLanguages() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        // The two arrays are read as parallel: index i of the values names the language described
        // at index i, so they must keep the same length and order.
        languageValues = resources.getStringArray(R.array.languages_values)
        languageDescriptions = resources.getStringArray(R.array.languages_descriptions)
        for (i in languageDescriptions.indices) {
            // Only the shown labels are upper-cased in place; the stored values stay as they are.
            languageDescriptions[i] = languageDescriptions[i].uppercase()
        }
    }

    private fun showLanguageList() {
        // With nothing stored the lookup uses "default"; a value that matches no entry leaves row
        // 0 selected.
        val current = sharedPrefs.getString("PREF_LANGUAGE", "default")
        var currentIndex = 0
        for (i in languageValues.indices) {
            if (languageValues[i] == current) {
                currentIndex = i
                break
            }
        }
        builder.setSingleChoiceItems(languageDescriptions, currentIndex) { dialog, which -> onLanguageSelected(dialog, which) }
    }

    private fun onLanguageSelected(dialog: DialogInterface, which: Int) {
        // The value at the tapped index is saved, not its label; apply() writes asynchronously.
        sharedPrefs.edit().putString("PREF_LANGUAGE", languageValues[which]).apply()
        // Dismissed at once so a single tap both saves and closes.
        dismiss()
    }

    private fun setTitle() {
        builder.setTitle(R.string.pref_title_language)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadLanguages()
        initBuilder()
        setTitle()
        showLanguageList()
        return createDialog()
    }
}
