/*
 * Offers three week-start days, taken from the weekday names at positions 5, 6 and 0, and stores
 * the tapped position under PREF_WEEK_START. The stored int is the list index itself, not a day
 * number, so it goes straight to the builder as the checked item.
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
import app.analytics.getFullWeekdayNames
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

class WeekStartDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var weekStartDayDescriptions: Array<String>

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun loadDescriptions() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        // The names list must have at least seven entries, since position 6 is read.
        val dayNames = activityContext.getFullWeekdayNames()
        weekStartDayDescriptions = arrayOf(
            dayNames[5].uppercase(Locale.ROOT),
            dayNames[6].uppercase(Locale.ROOT),
            dayNames[0].uppercase(Locale.ROOT)
        )
    }

    private fun showWeekStartChoices() {
        // The default 2 checks the third entry, which is the name at position 0.
        val weekStart = sharedPrefs.getInt("PREF_WEEK_START", 2)
        builder.setSingleChoiceItems(weekStartDayDescriptions, weekStart) { dialog: DialogInterface?, which: Int ->
            saveWeekStart(dialog, which)
        }
    }

    private fun saveWeekStart(dialog: DialogInterface?, which: Int) {
        // Saves which unchanged; for example, tapping the first entry stores 0.
        sharedPrefs.edit().putInt("PREF_WEEK_START", which).apply()
        dismiss()
    }

    private fun setTitleText() {
        builder.setTitle(R.string.week_start)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        loadDescriptions()
        initBuilder()
        setTitleText()
        showWeekStartChoices()
        return createDialog()
    }
}
