/*
 * Builds the rows of a RecyclerView from three parallel resource arrays chosen by a suggestion
 * number. The constructor picks the arrays once through loadStepData, so every later call reads
 * fixed data. Numbers without their own branch fall back to the generic set. getItemCount takes
 * its size from the names, and onCreateViewHolder inflates a row and caches its three text views.
 * onBindViewHolder then copies the entries at the row's position into them, with durations passed
 * through formatDuration.
 */
package app.alrofen.challenge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.analytics.formatDurationLong

/**
 * Shows a fixed list of step presets for one suggestion, read from resource arrays.
 */
class SuggestionStepAdapter(
        private val activity: FragmentActivity,
        private val suggestionNumber: Int
) : RecyclerView.Adapter<SuggestionStepAdapter.ViewHolder>() {

    /**
     * The three arrays are parallel: index i in each describes the same row.
     */
    lateinit var stepNames: Array<String>
    /**
     * Icons are set as plain text on a TextView, so each entry is shown as the string itself.
     */
    lateinit var stepIcons: Array<String>
    /**
     * Values are in seconds; 0 means no duration is shown.
     */
    lateinit var stepDurations: IntArray

    /**
     * The activity serves both for resource lookups here and for formatting durations during
     * binding, so the adapter holds it for as long as the adapter lives.
     */
    init {
        // Must run before the adapter is attached, as RecyclerView rejects this call once
        // observers exist.
        setHasStableIds(true)
        // Must assign all three lateinit arrays here, before getItemCount or binding reads them.
        loadStepData()
    }

    /**
     * Looks up the three text views once per inflated row, so binding a recycled row only sets
     * text. The row layout must contain step_icon, step_name and step_duration, or the non-null
     * properties throw when findViewById finds nothing.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: TextView = view.findViewById(R.id.step_icon)
        val nameView: TextView = view.findViewById(R.id.step_name)
        val durationView: TextView = view.findViewById(R.id.step_duration)
    }

    /**
     * Row count follows the names array only, so a shorter icons or durations array throws on
     * bind.
     */
    override fun getItemCount() = stepNames.size

    /**
     * Null gives the row empty duration text instead of a zero duration.
     */
    private fun formatDuration(seconds: Int) = if (seconds == 0) null else activity.formatDurationLong(seconds)

    // The suggestion number selects the matching name, icon and duration arrays.
    private fun loadStepData() {

        // Only 1, 2, 3, 5, 6, 8, 9 and 11 to 16 have their own arrays. Any other value, for
        // example 4, 7, 10, 0 or a negative number, reaches else and loads the same generic set as
        // 1.
        when (suggestionNumber) {
            1 -> {
                stepNames = activity.resources.getStringArray(R.array.genericStepNames)
                stepIcons = activity.resources.getStringArray(R.array.genericStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.genericStepDurations)
            }
            // Each branch loads all three arrays of one set. Taking any array from another set
            // would pair names with that set's icons or durations, and could change lengths so
            // binding throws.
            2 -> {
                stepNames = activity.resources.getStringArray(R.array.breathingStepNames)
                stepIcons = activity.resources.getStringArray(R.array.breathingStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.breathingStepDurations)
            }
            3 -> {
                stepNames = activity.resources.getStringArray(R.array.jumpingStepNames)
                stepIcons = activity.resources.getStringArray(R.array.jumpingStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.jumpingStepDurations)
            }
            5 -> {
                stepNames = activity.resources.getStringArray(R.array.upperBodyRotationStepNames)
                stepIcons = activity.resources.getStringArray(R.array.upperBodyRotationStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.upperBodyRotationStepDurations)
            }
            6 -> {
                stepNames = activity.resources.getStringArray(R.array.bodySwayStepNames)
                stepIcons = activity.resources.getStringArray(R.array.bodySwayStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.bodySwayStepDurations)
            }
            8 -> {
                stepNames = activity.resources.getStringArray(R.array.forcedBreathingStepNames)
                stepIcons = activity.resources.getStringArray(R.array.forcedBreathingStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.forcedBreathingStepDurations)
            }
            9 -> {
                stepNames = activity.resources.getStringArray(R.array.colorStepNames)
                stepIcons = activity.resources.getStringArray(R.array.colorStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.colorStepDurations)
            }
            11 -> {
                stepNames = activity.resources.getStringArray(R.array.phraseStepNames)
                stepIcons = activity.resources.getStringArray(R.array.phraseStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.phraseStepDurations)
            }
            12 -> {
                stepNames = activity.resources.getStringArray(R.array.questionStepNames)
                stepIcons = activity.resources.getStringArray(R.array.questionStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.questionStepDurations)
            }
            13 -> {
                stepNames = activity.resources.getStringArray(R.array.musicStepNames)
                stepIcons = activity.resources.getStringArray(R.array.musicStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.musicStepDurations)
            }
            14 -> {
                stepNames = activity.resources.getStringArray(R.array.affirmationStepNames)
                stepIcons = activity.resources.getStringArray(R.array.affirmationStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.affirmationStepDurations)
            }
            15 -> {
                stepNames = activity.resources.getStringArray(R.array.bodyBoostingStepNames)
                stepIcons = activity.resources.getStringArray(R.array.bodyBoostingStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.bodyBoostingStepDurations)
            }
            16 -> {
                stepNames = activity.resources.getStringArray(R.array.teamRaceStepNames)
                stepIcons = activity.resources.getStringArray(R.array.teamRaceStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.teamRaceStepDurations)
            }
            else -> {
                stepNames = activity.resources.getStringArray(R.array.genericStepNames)
                stepIcons = activity.resources.getStringArray(R.array.genericStepIcons)
                stepDurations = activity.resources.getIntArray(R.array.genericStepDurations)
            }
        }
    }

    /**
     * The row is inflated against the parent for its layout parameters but not attached, since
     * RecyclerView adds the view itself. viewType is ignored because every row uses the one
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.step_type_row, parent, false)
        return ViewHolder(view)
    }

    /**
     * All three arrays are read at the same position. For example, a duration of 0 at that index
     * sets null, so the duration text is empty, while 90 is passed to formatDurationLong as 90
     * seconds.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameView.text = stepNames[position]
        holder.iconView.text = stepIcons[position]
        holder.durationView.text = formatDuration(stepDurations[position])
    }

    /**
     * The list never changes after init, so the position stays a stable id.
     */
    override fun getItemId(position: Int) = position.toLong()
}
