package app.alrofen.challenges

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Confirmation dialog for a single challenge.
 *
 * The positive button calls [DeleteDialogListener.onConfirmed]; the cancel
 * button or dismissing the dialog calls [DeleteDialogListener.onCancelled].
 * The hosting activity must implement [DeleteDialogListener].
 *
 * Use [newInstance] to create an instance with the required arguments:
 * - Fragment tag
 * - Challenge ID
 * - List position
 */
class ChallengeDeleteDialogFragment : AppCompatDialogFragment() {
    /**
     * Set in onCreateDialog. The activity must implement DeleteDialogListener, or the casts in the
     * notify methods throw ClassCastException.
     */
    private lateinit var activityContext: FragmentActivity
    /**
     * Stays false for back presses and outside taps, which reach only onDismiss.
     */
    private var dismissedByButton: Boolean = false
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var messageView: TextView
    private var fragmentTag: String? = null
    private var challengeId: Long = 0
    private var position = 0

    /** Callback interface for dialog results. */
    interface DeleteDialogListener {
        /**
         * Called when the user confirms.
         *
         * @param tag The fragment tag passed to the dialog
         * @param challengeId The challenge ID passed to the dialog
         */
        fun onConfirmed(
            tag: String?,
            challengeId: Long,
        )

        /**
         * Called when the user cancels or dismisses the dialog.
         *
         * @param tag The fragment tag passed to the dialog
         * @param position The position passed to the dialog
         */
        fun onCancelled(
            tag: String?,
            position: Int,
        )
    }

    private fun notifyConfirmed() {
        (activityContext as DeleteDialogListener).onConfirmed(fragmentTag, challengeId)
    }

    private fun createDialog(): AlertDialog = builder.create()

    private fun notifyCancelled() {
        (activityContext as DeleteDialogListener).onCancelled(fragmentTag, position)
    }

    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun readArguments() {
        val args = requireArguments()
        fragmentTag = args.getString("FRAGMENT_TAG")
        challengeId = args.getLong("CHALLENGE_ID")
        // Missing keys read as null, 0 and 0.
        position = args.getInt("POSITION")
    }

    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun buildView() {
        // A null root is passed because the dialog, not a parent view, hosts the layout.
        val dialogView = activityContext.layoutInflater.inflate(2131558439, null)
        messageView = dialogView.findViewById(2131362002)
        builder.setView(dialogView)
    }

    private fun setMessage() {
        messageView.setText(2131951730)
    }

    private fun addCancelButton() {
        builder.setNegativeButton(android.R.string.cancel) { _, _ ->
            dismissedByButton = true
            notifyCancelled()
        }
    }

    private fun addConfirmButton() {
        builder.setPositiveButton(2131951733) { _, _ ->
            dismissedByButton = true
            notifyConfirmed()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Button clicks also dismiss the dialog, so without this check a confirm would be followed
        // by a cancel.
        if (!dismissedByButton) notifyCancelled()
        super.onDismiss(dialog)
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        // captureActivity must run first because the builder and inflater use activityContext.
        // buildView must come before setMessage, which writes messageView.
        this.captureActivity()
        this.readArguments()
        this.createBuilder()
        this.buildView()
        this.setMessage()
        this.addConfirmButton()
        this.addCancelButton()
        return this.createDialog()
    }

    companion object {
        /**
         * Creates a new [ChallengeDeleteDialogFragment] with the given arguments.
         *
         * @param fragmentTag Identifier for the calling fragment
         * @param challengeId ID of the challenge
         * @param position List position of the challenge
         */
        fun newInstance(
            fragmentTag: String,
            challengeId: Long,
            position: Int,
        ): ChallengeDeleteDialogFragment {
            val fragment = ChallengeDeleteDialogFragment()
            val args =
                bundleOf(
                    "FRAGMENT_TAG" to fragmentTag,
                    "CHALLENGE_ID" to challengeId,
                    "POSITION" to position,
                )
            fragment.arguments = args
            return fragment
        }
    }
}
