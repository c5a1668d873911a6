/*
 * Shows an alert dialog with a single-choice list of three feedback types. Picking one passes a
 * fixed English label to TechnicalDataReport.shareReport and closes the dialog. The labels the
 * user sees are localized strings in upper case, while the value passed on is always one of
 * "Suggestion", "Question" or "Problem". onCreateDialog runs the builder steps in order, and the
 * builder must exist before the title and list are set.
 */
package app.analytics

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import java.util.Locale
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.alrofen.R

class FeedbackDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    companion object {

        private fun onFeedbackTypeSelected(feedback: FeedbackDialog, di: DialogInterface, which: Int) {
            // The index matches the order of the types array in setFeedbackTypes; any other index
            // does nothing.
            when (which) {
                0 -> feedback.sendFeedback("Suggestion")
                1 -> feedback.sendFeedback("Question")
                2 -> feedback.sendFeedback("Problem")
            }
        }
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun sendFeedback(feedbackType: String) {
        TechnicalDataReport(activityContext).shareReport(feedbackType)
        dismiss()
    }

    private fun setTitle() {
        builder.setTitle(getString(R.string.bottomnav_feedback).uppercase(Locale.ROOT))
    }

    private fun setFeedbackTypes() {
        val types = arrayOfNulls<CharSequence>(3)
        types[0] = resources.getString(R.string.suggestion)
                .uppercase(Locale.ROOT)
        types[1] = resources.getString(R.string.question)
                .uppercase(Locale.ROOT)
        types[2] = resources.getString(R.string.notification_problem)
                .uppercase(Locale.ROOT)
        // Passing -1 leaves no item checked at first, so the first tap is what selects a type.
        builder.setSingleChoiceItems(types, -1, DialogInterface.OnClickListener { di, which -> onFeedbackTypeSelected(this, di, which) })
    }

    private fun setCancelButton() {
        // A null listener means the button simply dismisses the dialog without sending anything.
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        setTitle()
        setFeedbackTypes()
        setCancelButton()
        return buildDialog()
    }
}
