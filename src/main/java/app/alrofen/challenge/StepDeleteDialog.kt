package app.alrofen.challenge

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Класс окна удаления шага
 */
class StepDeleteDialog : AppCompatDialogFragment() {
    /**
     * Контекст активности
     */
    private lateinit var activityContext: FragmentActivity

    /**
     * Строитель окна
     */
    private lateinit var builder: MaterialAlertDialogBuilder

    /**
     * Сообщение
     */
    private lateinit var messageView: TextView

    /**
     * Номер шага
     */
    private var stepOrder: Int = 0

    /**
     * Запрос на обратную связь
     */
    private var requestKey: String? = null

    /**
     * Сохраняет указатель на активность
     */
    private fun initActivity() {
        // Must run before createBuilder and setupView, which both use this activity.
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
        val view = activityContext.layoutInflater.inflate(R.layout.dialog_message, null)

        //Связывает разметку с полями
        messageView = view.findViewById(R.id.message)

        //Отображает окно
        builder.setView(view)
    }

    /**
     * Указывает сообщение
     */
    private fun setMessage() {
        // The text is fixed. stepOrder is only returned in the result, not shown.
        messageView.setText(R.string.notice_delete_step)
    }

    /**
     * Добавляет кнопку "Ок"
     */
    private fun setPositiveButton() {
        // AlertDialog buttons close the dialog after their listener runs, so no dismiss() is
        // needed here.
        builder.setPositiveButton(R.string.title_delete_step) { dialog, which -> onPositiveClick(dialog, which) }
    }

    /**
     * Добавляет кнопку "Отмена"
     */
    private fun setNegativeButton() {
        // A null listener makes Cancel just close the dialog, with no result sent.
        builder.setNegativeButton(android.R.string.cancel, null)
    }

    /**
     * Создает диалоговое окно
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        // Arguments come from the fragment's bundle, so they are still available when the dialog
        // is recreated. This throws if newInstance was bypassed and no arguments were set.
        readArguments()
        createBuilder()
        setupView()
        setMessage()
        setPositiveButton()
        setNegativeButton()

        return buildDialog()
    }

    /**
     * Читает параметры окна
     */
    private fun readArguments() {
        //Получает содержимое, переданное при создании окна
        val args = requireArguments()

        //Читает значения
        stepOrder = args.getInt(STEP_ORDER)
        requestKey = args.getString(REQUEST_KEY)
    }

    /**
     * Строит диалоговое окно
     */
    private fun buildDialog(): AlertDialog {
        return builder.create()
    }

    /**
     * Вызывается при нажатии кнопки "Ок"
     */
    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
        //Отправляет результаты
        sendResult()
    }

    /**
     * Отправляет результаты
     */
    private fun sendResult() {
        //Создает содержимое ответа
        val response = bundleOf(
            STEP_ORDER to stepOrder
        )
        //Отправляет результаты
        parentFragmentManager.setFragmentResult(requestKey!!, response)
    }

    companion object {
        // Номер удаляемого шага
        private const val STEP_ORDER = "STEP_ORDER"

        // Запрос на взаимодействие
        private const val REQUEST_KEY = "REQUEST_KEY"

        /**
         * Создает экземпляр окна
         */
        fun newInstance(stepOrder: Int, requestKey: String): StepDeleteDialog {
            val result = StepDeleteDialog()
            //Сохраняет передаваемые данные в параметрах окна
            result.arguments = bundleOf(
                STEP_ORDER to stepOrder,
                REQUEST_KEY to requestKey
            )

            return result
        }
    }
}
