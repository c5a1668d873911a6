package app.alrofen.challenge

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.MyContentProvider
import app.alrofen.reminder.runTask

/**
 * Класс задачи, которая обновляет изменения подвига
 */
class ChallengeUpdateTask(context: Context, challengeObject: Challenge, stepArray: ArrayList<Step>?) :
    AsyncTask<Unit, Void, Unit?>() {
    /**
     * Обновляемый подвиг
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
     * Обновляет строку подвига
     */
    private fun updateChallengeRow() {
        //Очищает содержимое строки
        values.clear()
        //Подготавливает изменения
        values.put("challenge_name", challenge.name)
        values.put("challenge_icon", challenge.icon)
        // With no reminder days, both reminder columns are cleared. With days but no time, the
        // time falls back to "0000".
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

        //Обновляет подвиг в БД
        contentResolver.update(
            MyContentProvider.CHALLENGES_URI,
            values,
            "_id = " + challenge.id,
            null
        )
    }

    /**
     * Уведомляет об изменении подвига
     */
    private fun notifyChanged() {
        //Сообщает об изменении базы данных подвигов
        contentResolver.notifyChange(MyContentProvider.CHALLENGES_EXTENDED_URI, null)

        //Обновляет напоминание
        runTask(appContext, 0)
    }

    /**
     * Сохраняет этапы подвига
     */
    private fun replaceSteps() {
        //Удаляет старые этапы подвига
        contentResolver.delete(
            MyContentProvider.STEPS_URI,
            "step_challenge_id = " + challenge.id,
            null
        )

        //Проверяет наличие этапов
        if (steps == null) {
            return
        }

        //Заново создает этапы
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
     * Говорит фоновому потоку изменить строку
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        // The row and steps are written before notifyChanged, so observers and the reminder
        // reschedule see the final state.
        updateChallengeRow()
        replaceSteps()
        notifyChanged()

        return null
    }
}
