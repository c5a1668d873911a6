package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import v2.b_2

class ResetMarksDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: b_2

    private lateinit var messageView: TextView

    private fun createDialog(): AlertDialog {
        return builder.a()
    }

    private fun initBuilder() {
        builder = b_2(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    /**
     * The receiving side reads "RESET": true from the confirm button, false from cancel. It must
     * also use the same string "ResetMarksDialog".
     */
    private fun sendResult(reset: Boolean) {
        val result = bundleOf("RESET" to reset)
        i0().x1("ResetMarksDialog", result)
    }

    private fun buildView() {
        val inflater = activityContext.layoutInflater
        val view = inflater.inflate(R.layout.reset_mark_dialog_layout, null)
        messageView = view.findViewById(R.id.messageView)
        builder.r(view)
    }

    private fun populateMessage() {
        val line1 = getString(R.string.reset_mark_message)
        val line2 = getString(R.string.reset_mark_message2)
        // The two strings are joined by a blank line.
        messageView.text = "$line1\n\n$line2"
    }

    private fun setupNegativeButton() {
        builder.A(android.R.string.cancel) { _, _ ->
            sendResult(false)
        }
    }

    private fun setupPositiveButton() {
        builder.E(R.string.reset_mark_ok) { _, _ ->
            sendResult(true)
        }
    }

    /**
     * The builder must exist before the view and both buttons are attached to it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        buildView()
        populateMessage()
        setupPositiveButton()
        setupNegativeButton()
        return createDialog()
    }

    companion object FACTORY
}
