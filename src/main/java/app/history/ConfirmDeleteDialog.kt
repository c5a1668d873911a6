/*
 * Confirmation dialog for deleting a single entry that reports the outcome to the hosting
 * activity, which is cast to ConfirmDeleteListener at the moment a result is sent. newInstance
 * stores tag, entry id and position in the arguments, and onCreateDialog reads them back before
 * building the message view and buttons. Delete reports onEntryDeleted with the entry id. Cancel,
 * or any other dismissal, reports onDismissed with the position so the host can restore that item.
 */
package app.history

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ConfirmDeleteDialog : AppCompatDialogFragment() {
  private lateinit var activityContext: FragmentActivity
  private lateinit var builder: MaterialAlertDialogBuilder
  private var fragmentTag: String? = null
  private lateinit var messageView: TextView

  // Set once a button has handled the result, so dismissal does not notify again.
  private var dismissed = false
  /**
   * These stay 0 until readArguments runs, and getLong and getInt also return 0 when a key is
   * absent.
   */
  private var entryId = 0L
  private var position = 0

  /**
   * Handles dismissal by any route other than the two buttons, such as a back press, so the host
   * still learns that nothing was deleted.
   */
  override fun onDismiss(dialog: DialogInterface) {
    if (!dismissed) notifyDismissed()
    super.onDismiss(dialog)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    initActivity()
    readArguments()
    initBuilder()
    initView()
    setMessage()
    setConfirmButton()
    setCancelButton()
    return createDialog()
  }

  private fun initActivity() {
    activityContext = requireActivity()
  }

  private fun initBuilder() {
    builder = MaterialAlertDialogBuilder(activityContext)
  }

  private fun initView() {
    @SuppressLint("InflateParams")
    val view = activityContext.layoutInflater.inflate(
      R.layout.message_dialog, null)
    messageView = view.findViewById(R.id.message)
    builder.setView(view)
  }

  private fun setMessage() {
    messageView.setText(R.string.delete_entry_message)
  }

  private fun setConfirmButton() {
    builder.setPositiveButton(R.string.delete) { _, _ ->
      dismissed = true
      notifyEntryDeleted()
    }
  }

  private fun createDialog() = builder.create()

  private fun readArguments() {
    requireArguments().let {
      fragmentTag = it.getString("FRAGMENT_TAG")
      entryId = it.getLong("ENTRY_ID")
      position = it.getInt("POSITION")
    }
  }

  /**
   * If the activity does not implement ConfirmDeleteListener, this cast throws when a result is
   * reported rather than when the dialog is created.
   */
  private fun notifyDismissed() =
    (activityContext as ConfirmDeleteListener)
      .onDismissed(fragmentTag, position)

  private fun notifyEntryDeleted() =
    (activityContext as ConfirmDeleteListener)
      .onEntryDeleted(fragmentTag, entryId)

  private fun setCancelButton() {
    builder.setNegativeButton(android.R.string.cancel) { _, _ ->
      dismissed = true
      notifyDismissed()
    }
  }

  companion object {
    /**
     * These argument keys must match the ones read in readArguments. A null tag is stored as given
     * and passed back unchanged to the listener.
     */
    fun newInstance(
      fragmentTag: String?,
      entryId: Long,
      position: Int
    ): ConfirmDeleteDialog {
      val dialog = ConfirmDeleteDialog()
      dialog.arguments = bundleOf(
        "FRAGMENT_TAG" to fragmentTag,
        "ENTRY_ID" to entryId,
        "POSITION" to position
      )
      return dialog
    }
  }

  interface ConfirmDeleteListener {
    fun onDismissed(
      fragmentTag: String?,
      position: Int
    )

    fun onEntryDeleted(
      fragmentTag: String?,
      entryId: Long
    )
  }
}
