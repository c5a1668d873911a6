package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 新しいカラーテーマが設定から選べることを一度だけ知らせるダイアログ
 */
class ThemeColorsAnnouncementDialog : AppCompatDialogFragment() {

    /**
     * タイトル・本文・OK ボタンだけのダイアログを作る
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The caller clears PREF_SHOW_ANNOUNCEMENT_THEME_COLORS, so OK only closes the dialog.
        return MaterialAlertDialogBuilder(requireActivity())
            .setTitle(R.string.theme_colors_announcement_title)
            .setMessage(R.string.theme_colors_announcement_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
