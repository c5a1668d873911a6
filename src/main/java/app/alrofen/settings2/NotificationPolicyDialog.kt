/*
 * Builds a confirmation dialog whose message is the notification_policy_message template filled
 * with the app name, and on OK opens the system Do Not Disturb access settings. onCreateDialog
 * fixes the order: the activity is fetched first, then the builder and the inflated message view
 * are made, and the title, message and buttons are applied before the dialog is created.
 */
package app.alrofen.settings2

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class NotificationPolicyDialog : AppCompatDialogFragment() {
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

    private fun openNotificationPolicySettings() {
        // This action takes no package URI and opens the list of apps that may request Do Not
        // Disturb access.
        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        startActivity(intent)
    }

    private fun setupView() {
        val view = activityContext.layoutInflater.inflate(R.layout.message_view, null)
        // messageView is assigned only here, so setMessage must run after setupView.
        messageView = view.findViewById(R.id.message)
        builder.setView(view)
    }

    private fun setMessage() {
        val appName = getString(R.string.app_name)
        val template = getString(R.string.notification_policy_message)
        // Any format specifier in the template receives the app name.
        val message = String.format(template, appName)
        messageView.text = message
    }

    private fun setCancelButton() {
        // With a null listener Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun setOkButton() {
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onOkClicked(dialog, which) }
    }

    private fun onOkClicked(dialog: DialogInterface, which: Int) {
        openNotificationPolicySettings()
    }

    private fun setTitle() {
        // Uses the platform's generic alert title rather than an app string.
        builder.setTitle(android.R.string.dialog_alert_title)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        setupView()
        setTitle()
        setMessage()
        setOkButton()
        setCancelButton()
        return createDialog()
    }
}
