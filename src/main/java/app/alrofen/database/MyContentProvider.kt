/*
 * Exposes the database tables through content URIs under one authority. Each table can be reached
 * as a whole collection or as a single row by numeric id. A UriMatcher built in onCreate turns
 * each URI into a code, and small helpers map that code to a table expression, an id clause, a
 * grouping and the collection URI used for change notification. The extended path reads challenges
 * joined with their unarchived history rows instead of a plain table.
 */
package app.alrofen.database

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils

class MyContentProvider : ContentProvider() {

    private lateinit var openHelper: DatabaseHelper
    private lateinit var uriMatcher: UriMatcher // a tool to match differet URI pattens

    /**
     * For a single-row URI, the id clause from buildSelection is used. Otherwise the caller's
     * selection is used, and if that is also null, "1" is passed so SQLite still reports how many
     * rows it removed. An unmatched URI throws at the !!.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        val finalSelection: String? = buildSelection(uri, selection)
        val database: SQLiteDatabase = openHelper.writableDatabase
        return database.delete(resolveTable(uri)!!, finalSelection ?: selection ?: "1", selectionArgs)
    }

    /**
     * Unmatched URIs throw IllegalArgumentException rather than returning null.
     */
    override fun getType(uri: Uri): String {
        return when (uriMatcher.match(uri)) {
            CHALLENGES -> "vnd.android.cursor.dir/vnd.alrofen.challenges"
            CHALLENGE -> "vnd.android.cursor.item/vnd.alrofen.challenges"
            CHALLENGES_EXTENDED -> "vnd.android.cursor.dir/vnd.alrofen.challenges_extended"
            CHALLENGE_EXTENDED -> "vnd.android.cursor.item/vnd.alrofen.challenges_extended"
            STEPS -> "vnd.android.cursor.dir/vnd.alrofen.steps"
            STEP -> "vnd.android.cursor.item/vnd.alrofen.steps"
            HISTORY -> "vnd.android.cursor.dir/vnd.alrofen.history"
            HISTORY_ITEM -> "vnd.android.cursor.item/vnd.alrofen.history"
            else -> throw IllegalArgumentException("Unsupported URI: " + uri)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val tableName: String? = resolveTable(uri)
        val baseUri: Uri? = resolveBaseUri(uri)
        if (tableName != null && baseUri != null) {
            val db: SQLiteDatabase = openHelper.writableDatabase
            val id: Long = db.insert(tableName, null, values)
            // db.insert returns -1 on failure, so the new row URI (for example the steps URI
            // followed by /42) is only built for a real id. Otherwise null is returned.
            if (id > -1) {
                return ContentUris.withAppendedId(baseUri, id)
            }
        }
        return null
    }

    override fun onCreate(): Boolean {
        // Uses the shared helper, so the provider and every other caller of
        // DatabaseHelper.getInstance work through the same database helper.
        openHelper = DatabaseHelper.getInstance(context!!)

        uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        uriMatcher.addURI(AUTHORITY, CHALLENGES_PATH, CHALLENGES)
        // The # wildcard only matches a numeric segment, so a path such as challenges/abc matches
        // nothing and returns NO_MATCH.
        uriMatcher.addURI(AUTHORITY, "$CHALLENGES_PATH/#", CHALLENGE)
        uriMatcher.addURI(AUTHORITY, CHALLENGES_EXTENDED_PATH, CHALLENGES_EXTENDED)
        uriMatcher.addURI(AUTHORITY, "$CHALLENGES_EXTENDED_PATH/#", CHALLENGE_EXTENDED)
        uriMatcher.addURI(AUTHORITY, STEPS_PATH, STEPS)
        uriMatcher.addURI(AUTHORITY, "$STEPS_PATH/#", STEP)
        uriMatcher.addURI(AUTHORITY, HISTORY_PATH, HISTORY)
        uriMatcher.addURI(AUTHORITY, "$HISTORY_PATH/#", HISTORY_ITEM)

        return true
    }

    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor? {
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = resolveTable(uri)
        val idWhere = buildIdWhere(uri)
        if (idWhere != null) {
            // The query builder combines the appended clause with the caller's selection using
            // AND. An item URI such as challenges_extended/7 therefore limits rows to c._id=7 on
            // top of any selection.
            queryBuilder.appendWhere(idWhere)
        }
        val database: SQLiteDatabase = openHelper.readableDatabase
        val cursor: Cursor = queryBuilder.query(database, projection, selection, selectionArgs, getGroupBy(uri), null, sortOrder)
        if (context != null) {
            // The notification URI is the collection URI even for single-row queries, so a change
            // reported on the collection reaches every cursor on that table.
            cursor.setNotificationUri(context!!.contentResolver, resolveBaseUri(uri))
        }
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        // Unlike delete, a null selection stays null here, which makes update apply to every row
        // of the table.
        val finalSelection: String? = buildSelection(uri, selection) ?: selection
        val db: SQLiteDatabase = openHelper.writableDatabase
        return db.update(resolveTable(uri)!!, values, finalSelection, selectionArgs)
    }

    private fun resolveTable(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            CHALLENGES,
            CHALLENGE -> "challenges"
            CHALLENGES_EXTENDED,
            CHALLENGE_EXTENDED -> "challenges c left join history h on c._id = h.history_challenge_id and h.history_archived = 0"
            STEPS,
            STEP -> "steps"
            HISTORY,
            HISTORY_ITEM -> "history"
            else -> null
        }
    }

    private fun resolveBaseUri(uri: Uri): Uri? {
        return when (uriMatcher.match(uri)) {
            CHALLENGES,
            CHALLENGE -> CHALLENGES_URI
            CHALLENGES_EXTENDED,
            CHALLENGE_EXTENDED -> CHALLENGES_EXTENDED_URI
            STEPS,
            STEP -> STEPS_URI
            HISTORY,
            HISTORY_ITEM -> HISTORY_URI
            else -> null
        }
    }

    private fun getGroupBy(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            // Only the collection form is grouped, which gives one row per challenge however many
            // history rows were joined to it.
            CHALLENGES_EXTENDED -> "c._id"
            else -> null
        }
    }

    private fun buildIdWhere(uri: Uri): String? {
        var finalSelection: String? = null
        when (uriMatcher.match(uri)) {
            // pathSegments[1] is the numeric id after the path name. The extended form qualifies
            // _id with c. because both joined tables have an _id column, and a bare _id would be
            // ambiguous.
            CHALLENGE -> finalSelection = "_id=" + uri.pathSegments[1]
            CHALLENGE_EXTENDED -> finalSelection = "c._id=" + uri.pathSegments[1]
            STEP -> finalSelection = "_id=" + uri.pathSegments[1]
            HISTORY_ITEM -> finalSelection = "_id=" + uri.pathSegments[1]
        }
        return finalSelection
    }

    private fun buildSelection(uri: Uri, selection: String?): String? {
        var finalSelection: String? = null
        when (uriMatcher.match(uri)) {
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // widen the match beyond the id. For id 5 and selection a=1 OR b=2 the clause is _id=5
            // AND (a=1 OR b=2); an empty selection gives just _id=5.
            CHALLENGE -> finalSelection = "_id=" + uri.pathSegments[1] + if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""
            STEP -> finalSelection = "_id" + "=" + uri.pathSegments[1] + if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""
            HISTORY_ITEM -> finalSelection = "_id=" + uri.pathSegments[1] + if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""
        }
        return finalSelection
    }

    companion object {
        /**
         * The authority for this content provider
         * Used for building URIs and matching them
         */
        private const val AUTHORITY = "app.alrofen.dbprovider"

        /**
         * The named paths exposed by this content provider
         */
        private const val CHALLENGES_PATH = "challenges"
        private const val CHALLENGES_EXTENDED_PATH = "challenges_extended"
        private const val STEPS_PATH = "steps"
        private const val HISTORY_PATH = "history"

        /**
         * URIs used to refer to challenges, steps and history
         */
        val CHALLENGES_URI = Uri.parse("content://$AUTHORITY/$CHALLENGES_PATH")
        val CHALLENGES_EXTENDED_URI = Uri.parse("content://$AUTHORITY/$CHALLENGES_EXTENDED_PATH")
        val STEPS_URI = Uri.parse("content://$AUTHORITY/$STEPS_PATH")
        val HISTORY_URI = Uri.parse("content://$AUTHORITY/$HISTORY_PATH")

        /**
         * helper constants to use with UriMatcher
         */
        private const val CHALLENGES = 1
        /**
         * Each collection code is followed by its single-row code. All eight differ from
         * UriMatcher.NO_MATCH, which is -1.
         */
        private const val CHALLENGE = 2
        private const val CHALLENGES_EXTENDED = 3
        private const val CHALLENGE_EXTENDED = 4
        private const val STEPS = 5
        private const val STEP = 6
        private const val HISTORY = 7
        private const val HISTORY_ITEM = 8
    }
}
