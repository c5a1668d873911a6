/*
 * Builds a confirmation dialog that shows the full_screen_intent_message template with the app
 * name filled in, and on OK opens the system screen where this package's full-screen intent
 * permission is managed. onCreateDialog runs the steps in a fixed order: the activity is fetched
 * before the builder is made, and the builder and the inflated message view must exist before the
 * title, message and buttons are applied and the dialog is created.
 */
package app.alrofen.settings2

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
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class FullScreenIntentDialog : AppCompatDialogFragment() {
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

    private fun openFullScreenIntentSettings() {
        // The package URI makes the settings screen open for this one app instead of a list of
        // apps.
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:app.alrofen"))
        startActivity(intent)
    }

    private fun setupView() {
        // Inflated with a null parent because the dialog hosts the view; the TextView is kept so
        // setMessage can fill it afterwards.
        val view = activityContext.layoutInflater.inflate(R.layout.message_view, null)
        messageView = view.findViewById(R.id.message)
        builder.setView(view)
    }

    private fun setMessage() {
        val appName = getString(R.string.app_name)
        val template = getString(R.string.full_screen_intent_message)
        // The template's format specifier receives the app name; a template with no specifier is
        // shown unchanged.
        val message = String.format(template, appName)
        messageView.text = message
    }

    private fun setCancelButton() {
        // A null listener makes Cancel only close the dialog.
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    private fun setOkButton() {
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> onOkClicked(dialog, which) }
    }

    /**
     * AlertDialog dismisses itself after this listener returns, so the dialog is gone once the
     * settings screen is started.
     */
    private fun onOkClicked(dialog: DialogInterface, which: Int) {
        openFullScreenIntentSettings()
    }

    private fun setTitle() {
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
