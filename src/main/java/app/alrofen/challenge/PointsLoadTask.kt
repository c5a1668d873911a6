package app.alrofen.challenge

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.database.DatabaseHelper
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference

/**
 * Класс задачи, загружающей данные о текущих очках из БД
 */
class PointsLoadTask(context: Context, useProvider: Boolean, callback: PointsListener) :
    AsyncTask<Unit, Void, Unit?>() {
    /**
     * Получать данные через провайдера
     */
    private val useProvider: Boolean

    /**
     * Ссылка на обратный вызов
     */
    private val callbackRef: WeakReference<PointsListener>

    /**
     * Ссылка на контекст приложения
     */
    private val appContext: Context

    /**
     * Контекстные данные
     */
    private val contentResolver: ContentResolver

    /**
     * Текущие очки
     */
    private var points: Int

    /**
     * Сохраняет ссылки
     */
    init {
        points = 0
        this.useProvider = useProvider
        // Only the application context is kept. The callback is held weakly so the task does not
        // keep its owner alive.
        appContext = context.applicationContext
        callbackRef = WeakReference(callback)

        contentResolver = appContext.contentResolver
    }

    /**
     * Выполняет загрузку данных
     */
    private fun loadPoints() {
        //Загружает данные в зависимости от настройки
        if (useProvider) {
            queryProvider()
        } else {
            queryDatabase()
        }
    }

    /**
     * Выполняет загрузку через провайдера
     */
    private fun queryProvider() {
        //Список полей
        val columns = arrayOf(
            "sum(history_points)"
        )
        //Выполняет запрос
        var cursor = contentResolver.query(
            MyContentProvider.HISTORY_URI,
            columns,
            null, null, null
        ) ?: return

        //Проверяет длину
        if (cursor.count == 0) {
            //Освобождает данные
            cursor.close()
            // If there are no rows, points stays 0.
            return
        }

        //Переходит на первую строку
        cursor.moveToFirst()

        //Считывает сумму очков
        points = cursor.getInt(0)

        //Освобождает данные
        cursor.close()
    }

    /**
     * Выполняет загрузку из БД
     */
    private fun queryDatabase() {
        //Суммирует очки первых десяти записей истории
        val db = DatabaseHelper.getInstance(appContext).readableDatabase
        // This goes straight to the database, bypassing the provider. With yyyyMMddHHmm dates,
        // text order is time order, so the ten earliest entries are summed.
        val cursor = db.rawQuery(
            "select sum(history_points) from (select history_points from history order by history_date limit 10)",
            null
        )

        //Проверяет длину
        if (cursor.count == 0) {
            //Освобождает данные
            cursor.close()
            return
        }

        //Переходит на первую строку
        cursor.moveToFirst()

        //Считывает сумму очков
        points = cursor.getInt(0)

        //Освобождает данные
        cursor.close()
    }

    /**
     * Говорит фоновому потоку выполнить получение данных
     */
    override fun doInBackground(vararg args: Unit): Unit? {
        this.loadPoints()

        return null
    }

    /**
     * Вызывается после выполнения фоновой работы
     */
    override fun onPostExecute(result: Unit?) {
        //Пытается получить доступ к получателю данных
        val callback = callbackRef.get() ?: return

        //Передает исходные данные
        callback.onPointsLoaded(points)
    }

    /**
     * Интерфейс получателя данных об очках
     */
    interface PointsListener {
        fun onPointsLoaded(points: Int)
    }
}
