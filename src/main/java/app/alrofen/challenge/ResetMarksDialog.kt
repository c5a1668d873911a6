/*
 * Asks the user to confirm resetting marks and reports the choice to the parent fragment manager
 * as a fragment result under "ResetMarksDialog" with a Boolean RESET. onCreateDialog builds the
 * view, sets the two-paragraph message and wires the buttons, in an order where each step needs
 * the builder or views made before it.
 */
package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ResetMarksDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private lateinit var messageView: TextView

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun sendResult(reset: Boolean) {
        // The positive button sends true and cancel sends false. Dismissing by Back or by a touch
        // outside the dialog sends no result at all.
        val result = bundleOf("RESET" to reset)
        parentFragmentManager.setFragmentResult("ResetMarksDialog", result)
    }

    private fun buildView() {
        val inflater = activityContext.layoutInflater
        val view = inflater.inflate(R.layout.reset_mark_dialog_layout, null)
        messageView = view.findViewById(R.id.messageView)
        builder.setView(view)
    }

    private fun populateMessage() {
        val line1 = getString(R.string.reset_mark_message)
        val line2 = getString(R.string.reset_mark_message2)
        // The two strings are joined with a blank line between them.
        messageView.text = "$line1\n\n$line2"
    }

    private fun setupNegativeButton() {
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            sendResult(false)
        }
    }

    private fun setupPositiveButton() {
        builder.setPositiveButton(R.string.reset_mark_ok) { _, _ ->
            sendResult(true)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        buildView()
        populateMessage()
        setupPositiveButton()
        setupNegativeButton()
        return createDialog()
    }
}
