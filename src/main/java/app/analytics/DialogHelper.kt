package app.analytics

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * タイトルとメッセージ、任意の補足文を表示し OK で閉じるだけの汎用アラートダイアログ。
 * 補足文の id が 0 のときはメッセージだけを表示する。
 */
class DialogHelper : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val titleRes = args.getInt(TITLE_RESOURCE)
        val messageRes = args.getInt(MESSAGE_RESOURCE)
        val extraRes = args.getInt(EXTRA_RESOURCE)

        // The extra text, when given, follows the message as its own paragraph.
        val text = if (extraRes != 0) {
            getString(messageRes) + "\n\n" + getString(extraRes)
        } else {
            getString(messageRes)
        }

        return MaterialAlertDialogBuilder(requireActivity())
            .setTitle(titleRes)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val TITLE_RESOURCE = "TITLE_RESOURCE"
        private const val MESSAGE_RESOURCE = "MESSAGE_RESOURCE"
        private const val EXTRA_RESOURCE = "EXTRA_RESOURCE"

        /** ダイアログを作る。extra が 0 なら補足文なし */
        fun newInstance(@StringRes title: Int, @StringRes message: Int, @StringRes extra: Int): DialogHelper {
            val dialog = DialogHelper()
            dialog.arguments = bundleOf(
                TITLE_RESOURCE to title,
                MESSAGE_RESOURCE to message,
                EXTRA_RESOURCE to extra
            )
            return dialog
        }
    }
}
