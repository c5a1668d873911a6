/*
 * Creates and opens the local SQLite database of challenges, their steps and a history of results,
 * through one process-wide helper. A fresh database gets three tables, three indexes and one
 * starting history row. A move to a newer version is handed to SchemaUpgrader. A move to an older
 * version drops the tables and rebuilds them with only the starting row.
 */
package app.alrofen.database

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.alrofen.schema.SchemaUpgrader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DatabaseHelper private constructor(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "alrofen.db" // just a filename
        const val DATABASE_VERSION = 1

        private var instance: DatabaseHelper? = null

        /**
         * Synchronized so that two threads cannot each build a helper. Only the application
         * context is kept, so the singleton holds no activity alive.
         */
        @Synchronized
        fun getInstance(context: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(context.applicationContext)
            }
            return instance!!
        }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // Foreign-key enforcement is switched off. The tables declare no foreign keys; step and
        // history rows refer to challenges only through plain id columns.
        db.setForeignKeyConstraintsEnabled(false)
    }

    override fun onCreate(db: SQLiteDatabase) {
        createTables(db)
        createIndexes(db)
        insertInitialHistory(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Dropping all three tables and then calling onCreate discards every stored row.
        db.execSQL("drop table if exists history")
        db.execSQL("drop table if exists steps")
        db.execSQL("drop table if exists challenges")
        onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only the old version number is passed on; newVersion is not used.
        SchemaUpgrader(context).onUpgrade(db, oldVersion)
    }

    /**
     * This runs after createTables in onCreate because each index needs its table to exist. The
     * indexes cover lookups of steps by challenge and of history by date or by challenge.
     */
    private fun createIndexes(db: SQLiteDatabase) {
        db.execSQL("create index steps_idx_01 on steps (step_challenge_id);")
        db.execSQL("create index history_idx_01 on history (history_date);")
        db.execSQL("create index history_idx_02 on history (history_challenge_id);")
    }

    private fun createTables(db: SQLiteDatabase) {
        db.execSQL("create table challenges ("
                + "_id integer primary key, "
                + "challenge_name text not null, "
                + "challenge_icon text not null, "
                + "challenge_reminder_days text, "
                + "challenge_reminder_time text"
                + ");")

        db.execSQL("create table steps ("
                + "_id integer primary key, "
                + "step_challenge_id integer not null, "
                + "step_name text not null, "
                + "step_icon text not null, "
                + "step_seconds integer not null, "
                + "step_order integer not null"
                + ");")

        db.execSQL("create table history ("
                + "_id integer primary key, "
                + "history_date text not null, "
                + "history_reason integer not null, "
                + "history_reason_amount integer not null, "
                + "history_challenge_id integer not null, "
                + "history_challenge_name text, "
                + "history_challenge_icon text, "
                + "history_seconds integer not null, "
                + "history_points integer not null, "
                + "history_archived integer not null"
                + ");")
    }

    private fun insertInitialHistory(db: SQLiteDatabase) {
        val calendar = Calendar.getInstance()
        // The pattern gives 12 digits from year down to minute, so the text order of history_date
        // matches time order. Locale.ENGLISH keeps the digits ASCII.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
        val date = dateFormat.format(calendar.time)
        // The starting row has challenge id 0, no name or icon, 0 seconds and 1000 points, and is
        // not archived. sqlEscapeString quotes the date so it can be placed in the SQL text.
        db.execSQL("insert into history (" +
                "history_date," +
                "history_reason," +
                "history_reason_amount," +
                "history_challenge_id," +
                "history_challenge_name," +
                "history_challenge_icon," +
                "history_seconds," +
                "history_points," +
                "history_archived" +
                ") values(" +
                DatabaseUtils.sqlEscapeString(date) + "," +
                "0, 0, 0, null, null, 0, 1000, 0);")
    }

}
