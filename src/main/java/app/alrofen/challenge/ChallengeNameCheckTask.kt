package app.alrofen.challenge

import android.content.ContentResolver
import android.content.Context
import android.database.DatabaseUtils
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference

/**
 * Класс задачи, проверяющей совпадение названий
 */
class ChallengeNameCheckTask(context: Context, challengeName: String) :
    AsyncTask<Unit, Void, Unit?>() {
    /**
     * Проверяемое название
     */
    private val challengeName: String

    /**
     * Контекст приложения
     */
    private val appContext: Context

    /**
     * Ссылка на контекст активности
     */
    private val activityRef: WeakReference<FragmentActivity>

    /**
     * Контекстные данные
     */
    private val contentResolver: ContentResolver

    /**
     * Результат проверки
     */
    private var nameAvailable = false

    /**
     * Ссылается на данные
     */
    init {
        this.challengeName = challengeName

        appContext = context.applicationContext
        // The context must be a FragmentActivity that also implements NameCheckListener; otherwise
        // the casts throw. Only a weak reference is held, so a finished activity can be collected.
        activityRef = WeakReference(context as FragmentActivity)

        contentResolver = appContext.contentResolver
    }

    /**
     * Выполняет проверку названия
     */
    private fun queryNameExists() {
        //Экранирует название
        val name = DatabaseUtils.sqlEscapeString(challengeName)

        //Сверяет с названиями из базы
        val cursor = contentResolver.query(
            MyContentProvider.CHALLENGES_URI,
            null,
            "challenge_name = " + name + " COLLATE LOCALIZED",
            null,
            null
        ) ?: return

        //Запоминает, все ли в порядке
        nameAvailable = cursor.count == 0

        //Освобождает ресурсы
        cursor.close()
    }

    /**
     * Говорит фоновому потоку выполнить проверку
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        queryNameExists()

        return null
    }

    /**
     * Вызывается после выполнения фоновой работы
     */
    override fun onPostExecute(result: Unit?) {
        //Пытается получить доступ к активности
        val activity = activityRef.get() ?: return

        //Сообщает о результате
        (activity as NameCheckListener).onNameChecked(nameAvailable)
    }

    /**
     * Интерфейс получателя результата проверки
     */
    interface NameCheckListener {
        fun onNameChecked(isAvailable: Boolean)
    }
}
