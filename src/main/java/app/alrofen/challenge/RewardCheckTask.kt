package app.alrofen.challenge

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import app.history.HistoryEntry
import app.alrofen.R
import app.alrofen.database.MyContentProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Класс задачи, вносит бонусные очки в историю
 */
class RewardCheckTask(context: Context) : AsyncTask<Unit, Void, Unit?>() {
    /**
     * Контекст приложения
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
     * Текущие дата и время
     */
    private val calendar: Calendar

    /**
     * Формат даты
     */
    private val dateFormat: SimpleDateFormat

    /**
     * Количество выполненных подвигов
     */
    private var rewardCount: Int

    /**
     * Сумма начисленных бонусных очков
     */
    private var bonusPoints: Int

    /**
     * Признак внесения вознаграждения
     */
    private var rewardGranted: Boolean

    /**
     * Сохраняет ссылки на контекст приложения
     */
    init {
        // rewardCount and bonusPoints stay 0 when a query returns no cursor or no rows.
        rewardCount = 0
        bonusPoints = 0
        rewardGranted = false
        // Only the application context is kept, so the task does not hold an activity while it
        // runs in the background.
        appContext = context.applicationContext
        contentResolver = appContext.contentResolver

        values = ContentValues()

        calendar = Calendar.getInstance()
        // Locale.ENGLISH keeps the digits ASCII, so the 12-character dates sort in time order as
        // text.
        dateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
    }

    /**
     * Проверяет вознаграждения и добавляет очков
     */
    private fun grantReward() {
        //Считает бонусные очки
        val points = rewardCount * 100 - bonusPoints
        if (points <= 0) {
            return
        }

        //Создает запись
        val entry = HistoryEntry()
        entry.date = currentDate()
        // Reason 2 marks bonus entries. queryBonusPoints sums exactly these entries, so a
        // different code here would drop them from the running total.
        entry.reason = 2
        entry.reasonAmount = rewardCount
        entry.challengeId = 0
        entry.challengeName = null
        entry.challengeIcon = null
        entry.seconds = 0
        entry.points = points
        entry.archived = 0

        //Вносит запись в историю и отмечает факт внесения
        insertEntry(entry)
        // Set only after the insert has been issued. notifyHistoryChanged reads it to raise the
        // new-reward preference.
        rewardGranted = true
    }

    /**
     * Проверяет вознаграждения
     */
    private fun processRewards() {
        //Добавляет бонусное вознаграждение (если имеется)
        computeReward()
    }

    /**
     * Вычисляет вознаграждение
     */
    private fun computeReward() {
        //Считает количество совершенных подвигов
        queryRewardCount()

        //Проверяет, достигнут ли рубеж вознаграждения
        val rewardRounds =
            appContext.resources.getIntArray(R.array.reward_points_rounds)
        // A reward is granted only when the count exactly equals one of the configured rounds.
        // Counts between rounds grant nothing.
        if(rewardRounds.contains(rewardCount))
        {
            //Суммирует бонусные очки
            queryBonusPoints()
            //Добавляет очки
            grantReward()
        }
    }

    /**
     * Уведомляет об изменениях в истории
     */
    private fun notifyHistoryChanged() {
        //Отмечает новое вознаграждение в настройках
        if (rewardGranted) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext)
            // This flag is raised only when an entry was written. The history change notification
            // below is sent in every case.
            sharedPref.edit().putBoolean("PREF_NEW_REWARD", true).apply()
        }

        //Уведомляет о вставке записи в историю
        contentResolver.notifyChange(MyContentProvider.HISTORY_URI, null)
    }

    /**
     * Возвращает текущие дату и время в виде строки
     */
    private fun currentDate(): String {
        //Устанавливает текущее время
        calendar.timeInMillis = System.currentTimeMillis()
        //Формирует строку формата YYYYMMDDHHMM
        return dateFormat.format(calendar.time)
    }

    /**
     * Считает количество начисленных очков
     */
    private fun queryBonusPoints() {
        //Список полей
        val columns = arrayOf(
            "sum(history_points)"
        )
        //Выполняет запрос
        var cursor = contentResolver.query(
            MyContentProvider.HISTORY_URI,
            columns,
            "history_reason = 2",
            null,
            null
        ) ?: return

        //Проверяет длину
        if (cursor.count == 0) {
            //Освобождает данные
            cursor.close()
            return
        }

        //Переходит на первую строку
        cursor.moveToFirst()

        //Считывает количество бонусных очков
        bonusPoints = cursor.getInt(0)

        //Освобождает данные
        cursor.close()
    }

    /**
     * Считает количество выполненных подвигов
     */
    private fun queryRewardCount() {
        //Готовит список полей запроса
        val columns = arrayOf(
            "count(*)"
        )
        //Выполняет запрос
        val cursor = contentResolver.query(
            MyContentProvider.HISTORY_URI,
            columns,
            "history_reason = 1",
            null,
            null
        ) ?: return

        //Проверяет длину
        if (cursor.count == 0) {
            //Освобождает данные
            cursor.close()
            return
        }

        //Переходит на первую строку
        cursor.moveToFirst()

        //Считывает количество выполненных подвигов
        rewardCount = cursor.getInt(0)

        //Освобождает данные
        cursor.close()
    }

    /**
     * Вставляет запись о вознаграждении в историю
     */
    private fun insertEntry(entry: HistoryEntry) {
        //Сохраняет значения
        values.put("history_date", entry.date)
        values.put(
            "history_reason",
            entry.reason
        )
        values.put(
            "history_reason_amount",
            entry.reasonAmount
        )
        values.put(
            "history_challenge_id",
            entry.challengeId
        )
        // An empty name or icon is stored as NULL, the same as a missing one.
        if (entry.challengeName == null || entry.challengeName!!.isEmpty()) {
            values.putNull("history_challenge_name")
        } else {
            values.put(
                "history_challenge_name",
                entry.challengeName
            )
        }
        if (entry.challengeIcon == null || entry.challengeIcon!!.isEmpty()) {
            values.putNull("history_challenge_icon")
        } else {
            values.put(
                "history_challenge_icon",
                entry.challengeIcon
            )
        }
        values.put("history_seconds", entry.seconds)
        values.put("history_points", entry.points)
        values.put(
            "history_archived",
            entry.archived
        )

        //Вставляет запись в историю
        contentResolver.insert(MyContentProvider.HISTORY_URI, values)
    }

    /**
     * Говорит фоновому потоку выполнить проверку вознаграждений
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        //Проверяет вознаграждения
        processRewards()

        //Уведомляет о внесенных изменениях
        notifyHistoryChanged()

        return null
    }
}
