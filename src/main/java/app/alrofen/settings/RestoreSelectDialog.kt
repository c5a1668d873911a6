/*
 * Shows a single-choice list of backup names passed in through newInstance, and reports the tapped
 * position to the parent fragment manager as a fragment result. onCreateDialog runs its steps in a
 * fixed order: the builder needs the activity, and the title and items must be set before the
 * dialog is created. The reported index is a position in the list given to newInstance, so the
 * receiver maps it back through its own copy of that list.
 */
package app.alrofen.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.ArrayList
import java.util.Locale

/**
 * Dialog to select which automatic backup to restore.
 */
class RestoreSelectDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var fileNames: ArrayList<CharSequence>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        readArguments()
        initBuilder()
        applyTitle()
        setupItems()
        return buildDialog()
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val args = requireArguments()
        val names = args.getCharSequenceArrayList(ARGUMENT_FILE_NAMES)
        // If the names are missing, this throws IllegalArgumentException and dialog creation
        // fails.
        requireNotNull(names) { "Required value was null." }
        fileNames = names
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun applyTitle() {
        builder.setTitle(R.string.settings_restore_automatic_title_1)
    }

    private fun setupItems() {
        val adapted = ArrayList<CharSequence>()
        val size = fileNames.size
        var i = 0
        while (i < size) {
            val name = fileNames[i].toString()
            // Locale.ROOT keeps the upper-casing the same whatever the device locale is. Only the
            // displayed text changes, not the item positions.
            val uppedName = name.uppercase(Locale.ROOT)
            adapted.add(uppedName)
            i++
        }
        // Passing -1 means no item starts checked, so the first tap is always an explicit choice.
        builder.setSingleChoiceItems(adapted.toTypedArray(), -1, ::onItemSelected)
    }

    /**
     * The parent must listen for FRAGMENT_RESULT_KEY to receive the index. The dialog closes right
     * after sending, so one choice is delivered per showing.
     */
    private fun onItemSelected(dialog: DialogInterface, index: Int) {
        val bundle = bundleOf(BACKUP_INDEX_KEY to index)
        parentFragmentManager.setFragmentResult(FRAGMENT_RESULT_KEY, bundle)
        dismiss()
    }

    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    companion object {
        private const val ARGUMENT_FILE_NAMES = "FILE_NAMES"
        private const val BACKUP_INDEX_KEY = "SELECTED_INDEX"
        private const val FRAGMENT_RESULT_KEY = "SettingsRestoreAutoBackupDialog"

        /**
         * The names travel in the arguments Bundle, which a fragment keeps across recreation, so
         * readArguments can find them again.
         */
        fun newInstance(fileNames: ArrayList<CharSequence>): RestoreSelectDialog {
            val f = RestoreSelectDialog()
            val args = bundleOf(ARGUMENT_FILE_NAMES to fileNames)
            f.arguments = args
            return f
        }
    }
}
