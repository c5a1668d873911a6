/*
 * Loads one challenge row by id off the main thread and hands it to a listener. doInBackground
 * fills the challenge field through loadChallenge. onPostExecute then passes that field to the
 * listener if the listener is still reachable; the field is null when nothing was found.
 */
package app.alrofen.challenges

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.challenge.Challenge
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference

class ChallengeLoadTask(
    context: Context,
    private val challengeId: Long,
    callback: ChallengeListener
) : AsyncTask<Unit, Any, Unit>() {

    /**
     * Only the application context is kept, so the task holds no reference to the context it was
     * given.
     */
    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<ChallengeListener> = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver
    private var challenge: Challenge? = null

    private fun loadChallenge() {
        val where = "_id = " + challengeId
        // A null cursor returns early and leaves challenge null, which the listener receives as
        // not found.
        val cursor = resolver.query(MyContentProvider.CHALLENGES_URI, null, where, null, null) ?: return
        val count = cursor.count
        if (count == 0) {
            cursor.close()
            return
        }
        cursor.moveToFirst()
        val challenge = Challenge()
        // Column indexes 0 to 4 depend on the provider's default column order, since the
        // projection is null. Only the first matching row is read.
        challenge.id = cursor.getLong(0)
        challenge.name = cursor.getString(1)
        challenge.icon = cursor.getString(2)
        challenge.reminderDays = cursor.getString(3)
        challenge.reminderTime = cursor.getString(4)
        this.challenge = challenge
        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadChallenge()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        callback.onChallenge(challenge)
    }

    /** Receives the loaded challenge, or null if none was found. */
    interface ChallengeListener {
        fun onChallenge(challenge: Challenge?)
    }
}
