/*
 * Shows Step rows (icon, name, duration) in a RecyclerView. A row tap opens StepEditFragment in a
 * fragment transaction, and a delete-button tap opens a StepDeleteDialog. The list arrives through
 * setSteps and is reordered in place by moveStep during drags. Each holder keeps a copy of its
 * bound step, so listeners attached once at creation act on whatever row the holder currently
 * shows.
 */
package app.alrofen.challenge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.analytics.formatDurationLong
import java.util.ArrayList
import java.util.Collections

class StepAdapter(
        private val activity: FragmentActivity
) : RecyclerView.Adapter<StepAdapter.ViewHolder>() {

    init {
        // Row ids come from each step's order, so orders must be unique in the list; moving keeps
        // a row's id because moveStep changes positions, not order.
        setHasStableIds(true)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val iconView: TextView = view.findViewById(R.id.step_icon)
        val nameView: TextView = view.findViewById(R.id.step_name)
        val durationView: TextView = view.findViewById(R.id.step_duration)
        val deleteButton: ImageView = view.findViewById(R.id.delete_step)
        val stepData = Step()
    }

    private var steps: ArrayList<Step>? = null

    override fun getItemCount() = steps?.size ?: 0

    override fun getItemId(position: Int) = steps!![position].order.toLong()

    /**
     * The dialog gets only the step's order and a fixed tag string, so it identifies the step by
     * order alone.
     */
    private fun showDeleteDialog(holder: ViewHolder) = StepDeleteDialog.newInstance(
            holder.stepData.order, "DeleteStepDialog2"
    ).show(activity.supportFragmentManager, null)

    /**
     * Zero seconds gives null, which leaves the duration view empty; any other value is formatted
     * by formatDurationLong.
     */
    private fun formatDuration(seconds : Int) = if (seconds == 0) null else activity.formatDurationLong(seconds)

    private fun openStepEditor(holder: ViewHolder) {
        val stepSettings: Fragment = StepEditFragment()
        // Sends the bound step's field values as arguments rather than the object, taken at tap
        // time.
        stepSettings.arguments = bundleOf(
            "STEP_ID" to holder.stepData.id,
            "STEP_CHALLENGE_ID" to holder.stepData.challengeId,
            "STEP_NAME" to holder.stepData.name,
            "STEP_ICON" to holder.stepData.icon,
            "STEP_SECONDS" to holder.stepData.seconds,
            "STEP_ORDER" to holder.stepData.order
        )

        activity.supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, stepSettings, "StepEditFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun attachClickListeners(holder: ViewHolder) {
        holder.itemView.setOnClickListener { openStepEditor(holder) }
        holder.deleteButton.setOnClickListener { showDeleteDialog(holder) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.step_row, parent, false)
        val holder = ViewHolder(view)
        attachClickListeners(holder)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val step = steps!![position]

        // Copies each field that the editor arguments and delete dialog read, so a recycled holder
        // never acts on its previous row.
        holder.stepData.id = step.id
        holder.stepData.challengeId = step.challengeId
        holder.stepData.name = step.name
        holder.stepData.icon = step.icon
        holder.stepData.seconds = step.seconds
        holder.stepData.order = step.order

        holder.nameView.text = step.name
        holder.iconView.text = step.icon
        holder.durationView.text = formatDuration(step.seconds)
    }

    // Swaps neighbours one at a time so the item travels to the target position.
    fun moveStep(fromPosition: Int, toPosition: Int) {
        // Example: with [A,B,C,D], moveStep(0, 2) swaps 0 with 1, then 1 with 2, giving [B,C,A,D];
        // moveStep(2, 0) then swaps 2 with 1 and 1 with 0, giving [A,B,C,D] again.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(steps!!, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(steps!!, i, i - 1)
            }
        }
        // A single move notification matches the net effect of the swaps, since every item in
        // between shifts by one place.
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Overwrites current list.
     * The given list is kept by reference and reordered in place by [moveStep].
     */
    fun setSteps(steps: ArrayList<Step>?) {
        this.steps = steps
        notifyDataSetChanged()
    }
}
