package app.alrofen.challenge

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.analytics.AnalyticsLogger
import app.alrofen.database.MyContentProvider
import app.alrofen.reminder.runTask

/**
 * Класс задачи, которая создает новый подвиг
 */
class ChallengeCreateTask(context: Context, challengeObject: Challenge, stepArray: ArrayList<Step>?) :
    AsyncTask<Unit, Void, Unit?>() {
    /**
     * Создаваемый подвиг
     */
    private val challenge: Challenge

    /**
     * Этапы подвига
     */
    private val steps: ArrayList<Step>?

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
        challenge = challengeObject
        appContext = context.applicationContext
        steps = stepArray

        contentResolver = appContext.contentResolver
        values = ContentValues()
    }

    /**
     * Вставляет строку подвига
     */
    private fun insertChallenge() {
        //Очищает содержимое строки
        values.clear()
        //Подготавливает создаваемые значения
        values.put("challenge_name", challenge.name)
        values.put("challenge_icon", challenge.icon)
        // With no reminder days, both reminder columns are NULL. With days but no time, the time
        // falls back to "0000".
        if (challenge.reminderDays == null || challenge.reminderDays!!.isEmpty()) {
            values.putNull("challenge_reminder_days")
            values.putNull("challenge_reminder_time")
        } else {
            values.put("challenge_reminder_days", challenge.reminderDays)
            if (challenge.reminderTime == null || challenge.reminderTime!!
                    .isEmpty()
            ) {
                values.put("challenge_reminder_time", "0000")
            } else {
                values.put("challenge_reminder_time", challenge.reminderTime)
            }
        }

        //Вставляет строку
        val res = contentResolver.insert(
            MyContentProvider.CHALLENGES_URI,
            values
        )
        // An id of 0 marks a failed insert. insertSteps checks for it and skips writing steps.
        if (res == null) {
            //Запоминает пустой идентификатор подвига
            //Означает неудачную вставку - у нормальных подвигов _id не равно 0
            challenge.id = 0
            return
        }

        //Получает принятый идентификатор подвига
        val idStr = res.lastPathSegment
        if (idStr == null) {
            challenge.id = 0
            return
        }
        // The provider returns the new row id as the last path segment of the inserted URI.
        challenge.id = idStr.toInt().toLong()
    }

    /**
     * Сохраняет этапы подвига
     */
    private fun insertSteps() {
        //Проверяет наличие этапов
        if (steps == null) {
            return
        }

        //Проверяет создание подвига
        if (challenge.id == 0L) {
            return
        }

        //Добавляет этапы
        val count = steps.size
        for (i in 0 until count) {
            //Очищает значения
            values.clear()

            //Подготавливает данные
            val step = steps[i]
            values.put("step_challenge_id", challenge.id)
            values.put("step_name", step.name)
            values.put("step_icon", step.icon)
            values.put("step_seconds", step.seconds)
            // step_order is 1-based and follows the list order.
            values.put("step_order", i + 1)

            //Отправляет
            contentResolver.insert(MyContentProvider.STEPS_URI, values)
        }
    }

    /**
     * Уведомляет об изменении подвигов
     */
    private fun notifyCreated() {
        //Записывает действие
        AnalyticsLogger.logAction(appContext, "challenge_create")

        //Сообщает об изменении базы данных подвигов
        contentResolver.notifyChange(MyContentProvider.CHALLENGES_EXTENDED_URI, null)

        //Обновляет напоминание
        runTask(appContext, 0)
    }

    /**
     * Говорит фоновому потоку создать строку
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        // The challenge must be inserted first, because insertSteps needs the id it sets.
        insertChallenge()
        insertSteps()
        notifyCreated()

        return null
    }
}
