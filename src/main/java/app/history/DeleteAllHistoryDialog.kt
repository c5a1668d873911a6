/*
 * Asks whether to delete all history and posts the answer as a fragment result under the key
 * "DeleteAllHistoryDialog", holding a Boolean "DELETE". The Delete button posts true and Cancel
 * posts false. The result is sent through parentFragmentManager, so a listener registered for that
 * key on the same manager receives it. Dismissing the dialog any other way posts nothing, and the
 * dialog itself deletes nothing.
 */
package app.history

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DeleteAllHistoryDialog : AppCompatDialogFragment() {
  private lateinit var activityContext: FragmentActivity
  private lateinit var builder: MaterialAlertDialogBuilder
  private lateinit var messageView: TextView

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    initActivity()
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
    messageView.setText(R.string.delete_all_history_message)
  }

  private fun setConfirmButton() {
    builder.setPositiveButton(R.string.delete) { _, _ ->
      sendResult(true)
    }
  }

  private fun createDialog() = builder.create()

  /**
   * If a second result is set for the same key before a listener consumes the first, it replaces
   * the stored bundle.
   */
  private fun sendResult(delete: Boolean) {
    val result = bundleOf("DELETE" to delete)
    parentFragmentManager.setFragmentResult("DeleteAllHistoryDialog", result)
  }

  private fun setCancelButton() {
    builder.setNegativeButton(android.R.string.cancel) { _, _ ->
      sendResult(false)
    }
  }
}
