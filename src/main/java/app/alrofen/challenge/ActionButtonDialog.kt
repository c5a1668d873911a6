package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Класс окна, отображающего сообщение с одной кнопкой
 */
class ActionButtonDialog : AppCompatDialogFragment() {
    /**
     * Контекст активности
     */
    private lateinit var activityContext: FragmentActivity

    /**
     * Строитель окна
     */
    private lateinit var builder: MaterialAlertDialogBuilder

    /**
     * Кнопка
     */
    private lateinit var buttonView: Button

    /**
     * Сохраняет указатель на активность
     */
    private fun initActivity() {
        // Must run first: the builder and the inflater below both use this activity.
        activityContext = requireActivity()
    }

    /**
     * Настраивает строитель окна
     */
    private fun createBuilder() {
        // The theme is passed to the builder, so the dialog's look comes from
        // ActionButtonDialogTheme and not from the activity's default dialog theme.
        builder = MaterialAlertDialogBuilder(activityContext, R.style.ActionButtonDialogTheme)
    }

    /**
     * Настраивает и отображает содержимое окна
     */
    private fun setupView() {
        //Загружает разметку окна
        val view = activityContext.layoutInflater.inflate(R.layout.dialog_action_button, null)

        //Связывает разметку с полями
        buttonView = view.findViewById(R.id.button)

        //Отображает окно
        builder.setView(view)
    }

    /**
     * Назначает обработчик нажатия кнопке
     */
    private fun bindClickListener() {
        // The button belongs to the custom layout, not to the AlertDialog, so it does not close
        // the window by itself. The click handler has to call dismiss().
        buttonView.setOnClickListener { view -> onButtonClick(view) }
    }

    /**
     * Вызывается при нажатии на кнопку окна
     */
    private fun onButtonClick(view: View) {
        //Закрывает окно
        dismiss()
    }

    /**
     * Создает диалоговое окно
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Order matters: the builder needs the activity, and the click listener needs buttonView,
        // which setupView assigns.
        initActivity()
        createBuilder()
        setupView()
        bindClickListener()

        return buildDialog()
    }

    /**
     * Строит диалоговое окно
     */
    private fun buildDialog(): AlertDialog {
        return builder.create()
    }
}
