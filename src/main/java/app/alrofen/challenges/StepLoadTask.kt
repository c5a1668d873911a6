/*
 * Loads all steps of a challenge, sorted by step_order, in the background and hands the list to
 * the listener in onPostExecute. The list starts empty, so the listener gets an empty list rather
 * than null when there are no steps or no cursor.
 */
package app.alrofen.challenges

import android.content.ContentResolver
import android.content.Context
import android.os.AsyncTask
import app.alrofen.challenge.Step
import app.alrofen.database.MyContentProvider
import java.lang.ref.WeakReference
import java.util.ArrayList

class StepLoadTask(
    context: Context,
    private val challengeId: Long,
    callback: StepsListener
) : AsyncTask<Unit, Any, Unit>() {

    private val appContext: Context = context.applicationContext
    private val callbackRef: WeakReference<StepsListener> = WeakReference(callback)
    private val resolver: ContentResolver = appContext.contentResolver
    private var steps: ArrayList<Step> = ArrayList()

    private fun loadSteps() {
        val where = "step_challenge_id = " + challengeId
        // With a null projection, the indexes 0 to 5 below depend on the provider's default column
        // order.
        val cursor = resolver.query(MyContentProvider.STEPS_URI, null, where, null, "step_order") ?: return
        val count = cursor.count
        for (i in 0 until count) {
            cursor.moveToNext()
            val step = Step()
            step.id = cursor.getLong(0)
            step.challengeId = cursor.getLong(1)
            step.name = cursor.getString(2)
            step.icon = cursor.getString(3)
            step.seconds = cursor.getInt(4)
            step.order = cursor.getInt(5)
            steps.add(step)
        }
        cursor.close()
    }

    override fun doInBackground(vararg args: Unit): Unit? {
        loadSteps()
        return null
    }

    protected override fun onPostExecute(result: Unit?) {
        val callback = callbackRef.get() ?: return
        // The same list instance filled in the background is handed to the listener.
        callback.onSteps(steps)
    }

    /** Receives the challenge's steps in step order. */
    interface StepsListener {
        fun onSteps(steps: ArrayList<Step>)
    }
}
