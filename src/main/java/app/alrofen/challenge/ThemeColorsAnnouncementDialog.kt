package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Tells once that the new colour themes can be chosen in the settings.
 */
class ThemeColorsAnnouncementDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun setTitle() {
        builder.setTitle(R.string.theme_colors_announcement_title)
    }

    private fun setMessage() {
        builder.setMessage(R.string.theme_colors_announcement_message)
    }

    private fun setOkButton() {
        // The caller clears PREF_SHOW_ANNOUNCEMENT_THEME_COLORS, so OK only closes the dialog.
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
}
