/*
 * Shows a custom-layout announcement dialog with two messages and an OK button, styled with
 * AlertDialog_Settings. onCreateDialog must create the builder before inflating, because
 * inflateView attaches the view to it. It must also inflate before filling text or binding the
 * button, because those steps use the lateinit views that inflateView assigns. Only pressing OK
 * stores PREF_SUPPORT_ANNOUNCEMENT_READ as true, so closing the dialog any other way leaves the
 * flag unset.
 */
package app.alrofen.settings2

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SupportAnnouncementDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var messageView1: TextView
    private lateinit var buttonOk: Button
    private lateinit var messageView2: TextView

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext, R.style.AlertDialog_Settings)
    }

    private fun markAnnouncementRead() {
        val sharedPrefs = PreferenceManager
            .getDefaultSharedPreferences(activityContext)
        sharedPrefs.edit()
            .putBoolean(
                "PREF_SUPPORT_ANNOUNCEMENT_READ",
                true
            ).apply()
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun inflateView() {
        val inflater = activityContext.layoutInflater
        // Inflated with a null parent because the dialog builder, not a container, hosts the view.
        val view = inflater.inflate(
            R.layout.dialog_support_announcement, null
        )
        messageView1 = view.findViewById(R.id.message_1)
        messageView2 = view.findViewById(R.id.message_2)
        buttonOk = view.findViewById(R.id.ok_button)
        builder.setView(view)
    }

    private fun fillMessages() {
        // The first message is a format string that receives the app name as its argument.
        messageView1.text = String.format(
            getString(R.string.support_announcement_message_1),
            getString(R.string.app_name)
        )
        messageView2.text =
            getString(R.string.support_announcement_message_2)
    }

    private fun bindOkButton() {
        buttonOk.setOnClickListener { view: View -> onOkClicked(view) }
    }

    private fun onOkClicked(view: View) {
        // The flag is written before dismiss, and apply saves it asynchronously.
        markAnnouncementRead()
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        inflateView()
        fillMessages()
        bindOkButton()
        return createDialog()
    }
}
