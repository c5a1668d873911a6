/*
 * Shows a confirm-on-exit dialog with an inflated layout and two buttons: stay only closes the
 * dialog, while exit posts an empty fragment result to the parent fragment manager. onCreateDialog
 * runs its steps in a fixed order, because the builder needs the activity and every later setup
 * call needs the builder.
 */
package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ChallengeEditExitDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    /**
     * The bundle is empty, so only its arrival matters. The receiver must listen for
     * "ChallengeEditExitDialog".
     */
    private fun notifyExit() {
        val result = Bundle()
        parentFragmentManager.setFragmentResult("ChallengeEditExitDialog", result)
    }

    private fun buildView() {
        val inflater = activityContext.layoutInflater
        // The view is inflated with a null parent because the AlertDialog hosts it through
        // setView.
        val view = inflater.inflate(R.layout.exit_dialog_layout, null)
        builder.setView(view)
    }

    /**
     * Exit is wired through the negative button, which ResetMarksDialog uses for cancel.
     */
    private fun setupExitButton() {
        builder.setNegativeButton(R.string.exit) { _, _ ->
            notifyExit()
        }
    }

    private fun setupStayButton() {
        // A null listener means this button only dismisses the dialog and posts no result, so the
        // result listener hears nothing when the user stays.
        builder.setPositiveButton(R.string.stay, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        buildView()
        setupStayButton()
        setupExitButton()
        return createDialog()
    }
}
