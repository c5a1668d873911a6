package app.alrofen.challenge

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.analytics.AnalyticsLogger
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Класс окна, уточняющего намерение игрока покинуть игру
 */
class ChallengeExitDialog : AppCompatDialogFragment() {
    /**
     * Контекст активности
     */
    private lateinit var activityContext: FragmentActivity

    /**
     * Строитель окна
     */
    private lateinit var builder: MaterialAlertDialogBuilder

    /**
     * Сохраняет указатель на активность
     */
    private fun initActivity() {
        activityContext = requireActivity()
    }

    /**
     * Настраивает строитель окна
     */
    private fun createBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    /**
     * Настраивает и отображает содержимое окна
     */
    private fun setupView() {
        //Загружает разметку окна
        val view = activityContext.layoutInflater.inflate(R.layout.dialog_challenge_exit, null)
        //Отображает окно
        builder.setView(view)
    }

    /**
     * Добавляет кнопку выхода
     */
    private fun setExitButton() {
        // The exit action is attached to the builder's negative slot and Cancel to the positive
        // slot. Button placement follows these slots.
        builder.setNegativeButton(R.string.title_exit) { dialog, which -> onExitClick(dialog, which) }
    }

    /**
     * Добавляет кнопку Отмена
     */
    private fun setCancelButton() {
        // A null listener makes Cancel just close the dialog, with no result sent.
        builder.setPositiveButton(R.string.action_cancel, null)
    }

    /**
     * Вызывается при нажатии кнопки выхода
     */
    private fun onExitClick(dialog: DialogInterface, which: Int) {
        exitChallenge()
    }

    /**
     * Покидает игру
     */
    private fun exitChallenge() {
        //Сохраняет действие
        AnalyticsLogger.logAction(activityContext, "challenge_exit")

        //Отправляет данные активность
        parentFragmentManager.setFragmentResult("PlayChallengeExitDialog", Bundle())
    }

    /**
     * Создает диалоговое окно
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The activity must be set before the builder and view are created.
        initActivity()
        createBuilder()
        setupView()
        setCancelButton()
        setExitButton()

        return buildDialog()
    }

    /**
     * Строит диалоговое окно
     */
    private fun buildDialog(): AlertDialog {
        return builder.create()
    }
}
