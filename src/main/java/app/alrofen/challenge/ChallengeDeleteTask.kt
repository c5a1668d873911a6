package app.alrofen.challenge

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.analytics.AnalyticsLogger
import app.alrofen.database.MyContentProvider
import app.alrofen.reminder.runTask

/**
 * Класс задачи, выполняющей удаление подвига
 */
class ChallengeDeleteTask(context: Context, challengeId: Long) :
    AsyncTask<Unit, Void, Unit?>() {
    /**
     * Удаляемый подвиг
     */
    private val challengeId: Long

    /**
     * Ссылка на контекст приложения
     */
    private val appContext: Context

    /**
     * Контекстные данные
     */
    private val contentResolver: ContentResolver

    /**
     * Содержимое строки
     */
    private val values: ContentValues

    /**
     * Сохраняет ссылки
     */
    init {
        this.challengeId = challengeId
        appContext = context.applicationContext

        contentResolver = appContext.contentResolver
        values = ContentValues()
    }

    /**
     * Очищает данные в истории
     */
    private fun clearHistoryLinks() {
        //Удаляет связи в истории
        values.put("history_challenge_id", 0)
        contentResolver.update(
            MyContentProvider.HISTORY_URI,
            values,
            "history_challenge_id = " + challengeId,
            null
        )
    }

    /**
     * Удаляет дополнительные шаги
     */
    private fun deleteSteps() {
        contentResolver.delete(
            MyContentProvider.STEPS_URI,
            "step_challenge_id = " + challengeId,
            null
        )
    }

    /**
     * Удаляет подвиг
     */
    private fun deleteChallenge() {
        contentResolver.delete(
            MyContentProvider.CHALLENGES_URI,
            "_id = " + challengeId,
            null
        )
    }

    /**
     * Оповещает об удалении подвигов
     */
    private fun notifyDeleted() {
        //Записывает действие
        AnalyticsLogger.logAction(appContext, "challenge_delete")

        //Сообщает об изменении базы данных подвигов
        contentResolver.notifyChange(MyContentProvider.CHALLENGES_EXTENDED_URI, null)

        //Обновляет напоминание
        runTask(appContext, 0)
    }

    /**
     * Говорит фоновому потоку выполнить удаление подвига
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        // Links and steps are removed before the challenge row. The notification and reminder
        // reschedule run only after all three.
        clearHistoryLinks()
        deleteSteps()
        deleteChallenge()

        notifyDeleted()

        return null
    }
}
