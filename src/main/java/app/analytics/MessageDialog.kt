/*
 * Shows an alert dialog with a custom layout whose TextView holds the info text, a title, and a
 * single OK button. onCreateDialog fixes the order of steps: the activity comes first, then the
 * builder, then the inflated view. The messageView field only exists after setupView, so
 * setMessage has to run after it.
 */
package app.analytics

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.alrofen.R

class MessageDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var messageView: TextView

    private fun setupView() {
        val factory = activityContext.layoutInflater
        // The view is inflated without a parent because the builder, not a view group, attaches it
        // to the dialog.
        val dialogView = factory.inflate(R.layout.viw_message_dialog, null)
        messageView = dialogView.findViewById(R.id.tvwMessage)
        builder.setView(dialogView)
    }

    private fun initActivity() {
        this.activityContext = requireActivity()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun setTitle() {
        // Falls back to the app name when no title text is returned
        val title = activityContext.getAppVersionName() ?: getString(
                R.string.app_name)
        builder.setTitle(title)
    }

    private fun setMessage() {
        messageView.setText(R.string.infotext)
    }

    private fun setOkButton() {
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(R.string.ok, null)
    }

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        setupView()
        setTitle()
        setMessage()
        setOkButton()
        return buildDialog()
    }
}
