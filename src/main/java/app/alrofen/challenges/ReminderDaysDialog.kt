/*
 * Lets the user pick the weekdays on which reminders fire. It starts from a seven-character string
 * of '1' and '0' flags in Monday-to-Sunday order and returns the edited string as a fragment
 * result. onCreateDialog loads seven day flags from the argument or the saved state, then builds a
 * multi-choice list whose rows are rotated by the week-start preference. Row clicks go through
 * setDaySelected, which maps a displayed position back to a fixed day flag. The OK button encodes
 * the flags back in Monday-first order, and onResume wires the neutral button so that selecting
 * all days does not close the dialog.
 */
package app.alrofen.challenges

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import app.analytics.getFullWeekdayNames
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale

/**
 * Dialog for selecting which days of the week reminders should be sent.
 */
class ReminderDaysDialog : AppCompatDialogFragment() {

    /**
     * These seven flags are the single record of the selection and are keyed by actual weekday,
     * never by list row; loading, saving and the result string all handle them in Monday-to-Sunday
     * order.
     */
    private var mondaySelected = false
    private var tuesdaySelected = false
    private var wednesdaySelected = false
    private var thursdaySelected = false
    private var fridaySelected = false
    private var saturdaySelected = false
    private var sundaySelected = false

    /**
     * Read from preferences in loadSelectionState: 0 puts Saturday first, 1 Sunday, 2 Monday, and
     * any other value falls back to Saturday first. It decides both the order of the rows and the
     * mapping from a row back to a day.
     */
    private var weekStart: Int = 0
    /**
     * Only used to seed the day flags when there is no saved state.
     */
    private lateinit var originalReminderDays: String
    private lateinit var weekDayNamesFull: Array<String>
    private lateinit var activityContext: FragmentActivity
    private lateinit var dialogBuilder: MaterialAlertDialogBuilder

    /**
     * Creates and returns the AlertDialog to display.
     * @return AlertDialog
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The order matters: activityContext must be set before preferences, names and the builder
        // are used, the arguments must be read before the flags are parsed, and every builder
        // setter must run before createDialog.
        captureActivity()
        readArguments()
        loadSelectionState(savedInstanceState)
        createBuilder()
        setDialogTitle()
        showDayPicker()
        setOkButton()
        setSelectAllButton()
        return createDialog()
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val arguments = requireArguments()
        // A missing or null argument falls back to no days selected.
        originalReminderDays = arguments.getString("REMINDER_DAYS") ?: "0000000"
    }

    private fun loadSelectionState(savedInstanceState: Bundle?) {
        // When the preference is absent the default 2 gives a Monday-first list.
        weekStart = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activityContext)
            .getInt("PREF_WEEK_START", 2)
        // The rotations below treat index 0 of this array as Monday through index 6 as Sunday, and
        // each of them reads all seven indices.
        weekDayNamesFull = activityContext.getFullWeekdayNames()

        // Saved state takes precedence, so after recreation the user's unconfirmed checks are kept
        // rather than reset to the original argument.
        if (savedInstanceState == null) {
            // Only the character '1' marks a day; any other character leaves it unselected. The
            // string needs at least seven characters because index 6 is read. For example,
            // "1111100" selects Monday to Friday.
            mondaySelected = originalReminderDays[0] == '1'
            tuesdaySelected = originalReminderDays[1] == '1'
            wednesdaySelected = originalReminderDays[2] == '1'
            thursdaySelected = originalReminderDays[3] == '1'
            fridaySelected = originalReminderDays[4] == '1'
            saturdaySelected = originalReminderDays[5] == '1'
            sundaySelected = originalReminderDays[6] == '1'
        } else {
            // A missing key reads as false; these keys must match the ones written in
            // onSaveInstanceState.
            mondaySelected = savedInstanceState.getBoolean("isMondaySelected")
            tuesdaySelected = savedInstanceState.getBoolean("isTuesdaySelected")
            wednesdaySelected = savedInstanceState.getBoolean("isWednesdaySelected")
            thursdaySelected = savedInstanceState.getBoolean("isThursdaySelected")
            fridaySelected = savedInstanceState.getBoolean("isFridaySelected")
            saturdaySelected = savedInstanceState.getBoolean("isSaturdaySelected")
            sundaySelected = savedInstanceState.getBoolean("isSundaySelected")
        }
    }

    private fun createBuilder() {
        dialogBuilder = MaterialAlertDialogBuilder(activityContext)
    }

    /**
     * Returns the upper-cased day names ordered by the week start setting
     * (0 = Saturday first, 1 = Sunday first, 2 = Monday first, otherwise Saturday first).
     */
    private fun getWeekDayNamesForWeekStart(): Array<String?> {
        val names: Array<String?>
        // Each branch rotates the Monday-first names. With week start 0 the list begins at index 5
        // and wraps around to index 4, giving Saturday, Sunday, Monday … Friday.
        when (weekStart) {
            0 -> names = arrayOf(
                weekDayNamesFull[5].uppercase(Locale.ROOT),
                weekDayNamesFull[6].uppercase(Locale.ROOT),
                weekDayNamesFull[0].uppercase(Locale.ROOT),
                weekDayNamesFull[1].uppercase(Locale.ROOT),
                weekDayNamesFull[2].uppercase(Locale.ROOT),
                weekDayNamesFull[3].uppercase(Locale.ROOT),
                weekDayNamesFull[4].uppercase(Locale.ROOT)
            )

            1 -> names = arrayOf(
                weekDayNamesFull[6].uppercase(Locale.ROOT),
                weekDayNamesFull[0].uppercase(Locale.ROOT),
                weekDayNamesFull[1].uppercase(Locale.ROOT),
                weekDayNamesFull[2].uppercase(Locale.ROOT),
                weekDayNamesFull[3].uppercase(Locale.ROOT),
                weekDayNamesFull[4].uppercase(Locale.ROOT),
                weekDayNamesFull[5].uppercase(Locale.ROOT)
            )

            2 -> names = arrayOf(
                weekDayNamesFull[0].uppercase(Locale.ROOT),
                weekDayNamesFull[1].uppercase(Locale.ROOT),
                weekDayNamesFull[2].uppercase(Locale.ROOT),
                weekDayNamesFull[3].uppercase(Locale.ROOT),
                weekDayNamesFull[4].uppercase(Locale.ROOT),
                weekDayNamesFull[5].uppercase(Locale.ROOT),
                weekDayNamesFull[6].uppercase(Locale.ROOT)
            )

            else -> names = arrayOf(
                weekDayNamesFull[5].uppercase(Locale.ROOT),
                weekDayNamesFull[6].uppercase(Locale.ROOT),
                weekDayNamesFull[0].uppercase(Locale.ROOT),
                weekDayNamesFull[1].uppercase(Locale.ROOT),
                weekDayNamesFull[2].uppercase(Locale.ROOT),
                weekDayNamesFull[3].uppercase(Locale.ROOT),
                weekDayNamesFull[4].uppercase(Locale.ROOT)
            )
        }
        return names
    }

    /**
     * Must follow exactly the same rotation as getWeekDayNamesForWeekStart so each checkbox lines
     * up with its label; for example, "1111100" with week start 1 gives [false, true, true, true,
     * true, true, false].
     */
    private fun getSelectedDaysForWeekStart(): BooleanArray {
        val days: BooleanArray
        when (weekStart) {
            0 -> days = getSelectedDaysSaturdayFirst()
            1 -> days = getSelectedDaysSundayFirst()
            2 -> days = getSelectedDaysMondayFirst()
            else -> days = getSelectedDaysSaturdayFirst()
        }
        return days
    }

    private fun getSelectedDaysSaturdayFirst(): BooleanArray {
        return booleanArrayOf(
            saturdaySelected,
            sundaySelected,
            mondaySelected,
            tuesdaySelected,
            wednesdaySelected,
            thursdaySelected,
            fridaySelected
        )
    }

    private fun getSelectedDaysSundayFirst(): BooleanArray {
        return booleanArrayOf(
            sundaySelected,
            mondaySelected,
            tuesdaySelected,
            wednesdaySelected,
            thursdaySelected,
            fridaySelected,
            saturdaySelected
        )
    }

    private fun getSelectedDaysMondayFirst(): BooleanArray {
        return booleanArrayOf(
            mondaySelected,
            tuesdaySelected,
            wednesdaySelected,
            thursdaySelected,
            fridaySelected,
            saturdaySelected,
            sundaySelected
        )
    }

    /**
     * Inverse of the display rotation: position is a row index in displayed order, and each helper
     * turns it into a weekday flag. Positions outside 0..6 are ignored.
     */
    private fun setDaySelected(position: Int, isChecked: Boolean) {
        when (position) {
            0 -> setPosition0Selected(isChecked)
            1 -> setPosition1Selected(isChecked)
            2 -> setPosition2Selected(isChecked)
            3 -> setPosition3Selected(isChecked)
            4 -> setPosition4Selected(isChecked)
            5 -> setPosition5Selected(isChecked)
            6 -> setPosition6Selected(isChecked)
        }
    }

    /**
     * The last row is always the day before the week start: Friday for Saturday-first, Saturday
     * for Sunday-first, Sunday for Monday-first.
     */
    private fun setPosition6Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> fridaySelected = isChecked
            1 -> saturdaySelected = isChecked
            2 -> sundaySelected = isChecked
            else -> fridaySelected = isChecked
        }
    }

    private fun setPosition5Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> thursdaySelected = isChecked
            1 -> fridaySelected = isChecked
            2 -> saturdaySelected = isChecked
            else -> thursdaySelected = isChecked
        }
    }

    private fun setPosition4Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> wednesdaySelected = isChecked
            1 -> thursdaySelected = isChecked
            2 -> fridaySelected = isChecked
            else -> wednesdaySelected = isChecked
        }
    }

    private fun setPosition3Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> tuesdaySelected = isChecked
            1 -> wednesdaySelected = isChecked
            2 -> thursdaySelected = isChecked
            else -> tuesdaySelected = isChecked
        }
    }

    /**
     * For example, row 2 is Monday when the week starts on Saturday, Tuesday for Sunday-first and
     * Wednesday for Monday-first.
     */
    private fun setPosition2Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> mondaySelected = isChecked
            1 -> tuesdaySelected = isChecked
            2 -> wednesdaySelected = isChecked
            else -> mondaySelected = isChecked
        }
    }

    private fun setPosition1Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> sundaySelected = isChecked
            1 -> mondaySelected = isChecked
            2 -> tuesdaySelected = isChecked
            else -> sundaySelected = isChecked
        }
    }

    /**
     * Row 0 is the week-start day itself, with the same Saturday fallback for unknown week-start
     * values.
     */
    private fun setPosition0Selected(isChecked: Boolean) {
        when (weekStart) {
            0 -> saturdaySelected = isChecked
            1 -> sundaySelected = isChecked
            2 -> mondaySelected = isChecked
            else -> saturdaySelected = isChecked
        }
    }

    /**
     * Handles when the OK button is pressed.
     * Passes the updated reminder days on as the "ReminderDaysDialog" result.
     */
    private fun sendResult() {
        val result = Bundle()
        // Always built Monday-first regardless of week start, so it matches the format
        // readArguments parses. For example, in a Saturday-first list with only rows 0 and 1
        // checked, the result is "0000011".
        val days = StringBuilder()
        days.append(if (mondaySelected) "1" else "0")
        days.append(if (tuesdaySelected) "1" else "0")
        days.append(if (wednesdaySelected) "1" else "0")
        days.append(if (thursdaySelected) "1" else "0")
        days.append(if (fridaySelected) "1" else "0")
        days.append(if (saturdaySelected) "1" else "0")
        days.append(if (sundaySelected) "1" else "0")
        result.putString("REMINDER_DAYS", days.toString())
        // Delivered to whatever listener is registered for the "ReminderDaysDialog" key on the
        // parent fragment manager; cancelling the dialog sends nothing.
        parentFragmentManager.setFragmentResult("ReminderDaysDialog", result)
    }

    /**
     * Configures the day list with multi-choice checkbox selection.
     */
    private fun showDayPicker() {
        // The click callback receives the row index in displayed order, which is why
        // setDaySelected has to translate it back to a weekday.
        dialogBuilder.setMultiChoiceItems(
            getWeekDayNamesForWeekStart(),
            getSelectedDaysForWeekStart()
        ) { _, which, isChecked -> setDaySelected(which, isChecked) }
    }

    /**
     * Creates the OK button handler for saving selected days.
     */
    private fun setOkButton() {
        dialogBuilder.setPositiveButton(android.R.string.ok) { _, _ -> sendResult() }
    }

    /**
     * Adds the neutral "Select All" button; its click handler is attached once the dialog is shown.
     */
    private fun setSelectAllButton() {
        // The builder gets a null listener because a builder listener would dismiss the dialog
        // after the click; the real handler is attached in onResume.
        dialogBuilder.setNeutralButton(R.string.alarm_days, null)
    }

    /**
     * Creates and returns the alert dialog.
     */
    private fun createDialog(): AlertDialog {
        return dialogBuilder.create()
    }

    /**
     * Sets the dialog title.
     */
    private fun setDialogTitle() {
        dialogBuilder.setTitle(R.string.reminder_days_dialog_message)
    }

    /**
     * Sets up a "Select All" button that selects all days.
     */
    override fun onResume() {
        super.onResume()
        // The dialog's buttons can only be looked up once the dialog has been shown, which has
        // happened by the time onResume runs; repeating this on each resume just replaces the same
        // listener.
        setupNeutralButton()
    }

    /**
     * Sets up the neutral "Select All" button behavior.
     */
    private fun setupNeutralButton() {
        val dialog: AlertDialog = this.dialog as AlertDialog? ?: return
        val neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL) ?: return
        // Setting the listener on the Button itself replaces the dialog's own click handling, so
        // pressing it checks every day without dismissing the dialog.
        neutralButton.setOnClickListener { selectAllDays() }
    }

    /**
     * Selects all days in the list.
     */
    private fun selectAllDays() {
        val dialog: AlertDialog = this.dialog as AlertDialog? ?: return
        val listView: ListView = dialog.listView ?: return
        val count = listView.count
        for (i in 0 until count) {
            // setItemChecked only changes the checkbox; it does not call the multi-choice
            // listener, so the day flag is also set directly. Rows and positions share one
            // rotation, so row i always updates the matching day.
            listView.setItemChecked(i, true)
            setDaySelected(i, true)
        }
    }

    /**
     * Saves the current selection state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones loadSelectionState reads back.
        super.onSaveInstanceState(outState)
        outState.putBoolean("isMondaySelected", mondaySelected)
        outState.putBoolean("isTuesdaySelected", tuesdaySelected)
        outState.putBoolean("isWednesdaySelected", wednesdaySelected)
        outState.putBoolean("isThursdaySelected", thursdaySelected)
        outState.putBoolean("isFridaySelected", fridaySelected)
        outState.putBoolean("isSaturdaySelected", saturdaySelected)
        outState.putBoolean("isSundaySelected", sundaySelected)
    }

    companion object {
        /**
         * Creates a new instance of the ReminderDaysDialog with the current reminder
         * days passed as an argument.
         *
         * @param reminderDays String representation of the days (e.g. "1111100")
         * @return a new ReminderDaysDialog object.
         */
        fun newInstance(reminderDays: String?): ReminderDaysDialog {
            // Arguments are kept in a Bundle so the fragment can be recreated with them. A null
            // reminderDays is stored as null and later read as "0000000".
            val fragment = ReminderDaysDialog()
            val arguments = Bundle()
            arguments.putString("REMINDER_DAYS", reminderDays)
            fragment.arguments = arguments
            return fragment
        }
    }
}
