package app.analytics

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A plain alert with a title, a message and an optional extra text, closed by OK.
 * An extra id of 0 shows the message alone.
 */
open class DialogHelper : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun initActivity() {
        this.activityContext = requireActivity()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun setTitle() {
        builder.setTitle(requireArguments().getInt(TITLE_RESOURCE))
    }

    private fun setMessage() {
        val args = requireArguments()
        val messageRes = args.getInt(MESSAGE_RESOURCE)
        val extraRes = args.getInt(EXTRA_RESOURCE)
        // The extra text, when given, follows the message as its own paragraph.
        val text = if (extraRes != 0) {
            getString(messageRes) + "\n\n" + getString(extraRes)
        } else {
            getString(messageRes)
        }
        builder.setMessage(text)
    }

    private fun setOkButton() {
        builder.setPositiveButton(android.R.string.ok, null)
    }

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        setTitle()
        setMessage()
        setOkButton()
        return buildDialog()
    }

    companion object {
        private const val TITLE_RESOURCE = "TITLE_RESOURCE"
        private const val MESSAGE_RESOURCE = "MESSAGE_RESOURCE"
        private const val EXTRA_RESOURCE = "EXTRA_RESOURCE"

        /** The arguments that give the dialog its texts; an extra of 0 means no extra text. */
        fun argumentsOf(@StringRes title: Int, @StringRes message: Int, @StringRes extra: Int) = bundleOf(
            TITLE_RESOURCE to title,
            MESSAGE_RESOURCE to message,
            EXTRA_RESOURCE to extra
        )

        /** Creates the dialog; an extra of 0 means no extra text. */
        fun newInstance(@StringRes title: Int, @StringRes message: Int, @StringRes extra: Int): DialogHelper {
            val dialog = DialogHelper()
            dialog.arguments = argumentsOf(title, message, extra)
            return dialog
        }
    }
}
