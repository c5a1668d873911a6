/*
 * Builds an alert dialog that says exact alarms are needed, with the app name filled into the
 * message. Its OK button opens the system screen for this app's exact-alarm permission. The dialog
 * is built step by step in onCreateDialog on one MaterialAlertDialogBuilder. The steps must keep
 * their order: the activity is needed to create the builder, and the inflated view has to exist
 * before its message text is set. The dialog dismisses itself whenever the fragment pauses.
 */
package app.settings

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.alrofen.R

class ExactAlarmPermissionDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    /**
     * Created in initBuilder and then changed by each set step. It is only turned into a dialog at
     * the end of onCreateDialog.
     */
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var messageView: TextView

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    /**
     * The "package:" URI points the settings screen at this app, not at a general list of apps.
     */
    private fun openAlarmSettings() {
        val uri = Uri.parse("package:${activityContext.packageName}")
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri)
        startActivity(intent)
    }

    private fun inflateMessageView() {
        // No parent exists yet, so the layout is inflated with a null root. The resulting view is
        // then passed to builder.setView.
        activityContext.layoutInflater.inflate(R.layout.exact_alarm_permission_dialog, null)
            .apply { messageView = findViewById(R.id.exactAlarmPermissionDialog_message) }
            .also { builder.setView(it) }
    }

    private fun setMessageText() {
        messageView.text = String.format(getString(R.string.message_exact_alarm_required),
            getString(R.string.common_app_name))
    }

    private fun setOkButton() {
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onOkClicked(dialog, which) }
    }

    private fun onOkClicked(dialog: DialogInterface, which: Int) {
        openAlarmSettings()
    }

    private fun setDialogTitle() {
        builder.setTitle(android.R.string.dialog_alert_title)
    }

    /**
     * Dismissing on pause keeps the dialog from still being shown when the user comes back from
     * the settings screen opened by OK.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * captureActivity must come before initBuilder, and inflateMessageView before setMessageText.
     * Otherwise a lateinit property is read before it is set and throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        captureActivity()
        initBuilder()
        inflateMessageView()
        setDialogTitle()
        setMessageText()
        setOkButton()
        return buildDialog()
    }

}
