/*
 * Exercises MyContentProvider through the application's ContentResolver: it inserts two challenges
 * with two steps each, queries one by appended id, checks the extended URI that joins history and
 * updates and deletes by id. freshState runs first, so the counts start from the schema's own
 * content, which includes its seed history row.
 */
package app.alrofen.database

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import app.alrofen.freshState
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyContentProviderTest {
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Inserts the challenge, reads the new id from the returned URI and then adds steps 1 and 2
     * with 30 and 60 seconds.
     */
    private fun insertChallenge(name: String, icon: String): Long {
        val values = ContentValues().apply { put("challenge_name", name); put("challenge_icon", icon) }
        val id = ContentUris.parseId(resolver.insert(MyContentProvider.CHALLENGES_URI, values)!!)
        for (order in 1..2) {
            resolver.insert(MyContentProvider.STEPS_URI, ContentValues().apply {
                put("step_challenge_id", id); put("step_name", "$name $order"); put("step_icon", icon)
                put("step_seconds", 30 * order); put("step_order", order)
            })
        }
        return id
    }

    /**
     * Returns the number of rows matching the optional selection; use closes the cursor.
     */
    private fun count(uri: Uri, selection: String? = null, args: Array<String?>? = null): Int =
        resolver.query(uri, null, selection, args, null)!!.use { it.count }

    @Test
    fun challengesStepsAndHistoryThroughTheProvider() {
        freshState()
        val first = insertChallenge("Morning", "☀")
        val second = insertChallenge("Evening", "🌙")

        assertEquals(2, count(MyContentProvider.CHALLENGES_URI))
        resolver.query(ContentUris.withAppendedId(MyContentProvider.CHALLENGES_URI, second), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Evening", it.getString(it.getColumnIndexOrThrow("challenge_name")))
        }
        assertEquals(2, count(MyContentProvider.STEPS_URI, "step_challenge_id=?", arrayOf(first.toString())))

        // one completed run of the first challenge: the extended list still has one row per challenge
        resolver.insert(MyContentProvider.HISTORY_URI, ContentValues().apply {
            put("history_date", "202612161000"); put("history_reason", 1); put("history_reason_amount", 0)
            put("history_challenge_id", first); put("history_seconds", 90); put("history_points", 10); put("history_archived", 0)
        })
        // The projection uses the c and h aliases of the joined challenge and history tables, and
        // rows come back ordered by challenge id, so the first challenge with its run comes first.
        resolver.query(MyContentProvider.CHALLENGES_EXTENDED_URI, arrayOf("c._id", "count(h._id)"), null, null, "c._id")!!.use {
            assertEquals(2, it.count)
            it.moveToFirst(); assertEquals(1, it.getInt(1))
            it.moveToNext(); assertEquals(0, it.getInt(1))
        }

        val renamed = ContentValues().apply { put("challenge_name", "Dawn") }
        // update and delete by appended id each report exactly one affected row.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(MyContentProvider.CHALLENGES_URI, first), renamed, null, null))
        assertEquals(1, count(MyContentProvider.CHALLENGES_URI, "challenge_name=?", arrayOf("Dawn")))
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(MyContentProvider.CHALLENGES_URI, second), null, null))
        assertEquals(1, count(MyContentProvider.CHALLENGES_URI))

        // the schema's seed row: reason 0, 1000 points
        assertEquals(1, count(MyContentProvider.HISTORY_URI, "history_reason=0 and history_points=1000"))
    }
}
