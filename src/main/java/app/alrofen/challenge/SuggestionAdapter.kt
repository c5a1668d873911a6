/*
 * Lists challenge suggestions grouped under headers in a RecyclerView, drawing every row from two
 * string arrays read from resources that are indexed in parallel by adapter position. Each
 * position's entry in hItems decides the row type: entries starting with the header marker become
 * header rows, all others become clickable item rows. Clicking an item row packs that position's
 * entries from both arrays, plus the position itself, into arguments for a SuggestionFragment.
 * That fragment then replaces the content of the activity's container and is pushed onto the back
 * stack.
 */
package app.alrofen.challenge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R

class SuggestionAdapter(private val activityContext: FragmentActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Arrays containing the header markers and challenge names (hence, "h") and the challenge icons
    private var hItems = activityContext.resources.getStringArray(R.array.suggestions_h)
    /**
     * Read with the same indices as hItems, so it must hold at least as many entries, since the
     * row count comes from hItems alone.
     */
    private var subItems = activityContext.resources.getStringArray(R.array.suggestions_main)

    init {
        // Ids are simply positions, which stays consistent because nothing in this class reassigns
        // either array after construction.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return hItems.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // A prefix check, so any entry beginning with HEADER, such as HEADER_A, yields type 0
        // (header) and every other entry yields type 1 (item).
        return if (!hItems[position].startsWith(HEADER)){1} else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {createHeaderViewHolder(parent)}
            else {createItemViewHolder(parent)}
    }

    private fun createHeaderViewHolder(parent: ViewGroup): HeaderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_suggestions_group, parent, false)
        return HeaderViewHolder(view)
    }

    private fun createItemViewHolder(parent: ViewGroup): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_suggestions, parent, false)
        val holder = ItemViewHolder(view)

        // Opens the suggestion fragment for the clicked item
        holder.itemView.setOnClickListener {
            // The listener is set once per holder, and the position is read through the holder at
            // click time, so a recycled holder opens the row it currently shows.
            openSuggestionFragment(holder)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == 0) bindHeaderViewHolder(holder as HeaderViewHolder, position)
        else if (viewType == 1)bindItemViewHolder(holder as ItemViewHolder, position)
    }

    private fun bindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
        // Sets the text for the header based on the specific header of the list
        val hText = when(hItems[position]) {
            HEADER_A -> activityContext.getString(R.string.suggestions_header_a)
            HEADER_B -> activityContext.getString(R.string.suggestions_header_b)
            HEADER_C -> activityContext.getString(R.string.suggestions_header_c)
            HEADER_D -> activityContext.getString(R.string.suggestions_header_d)
            else -> null
        }
        holder.headerTv.text = hText
    }

    private fun bindItemViewHolder(holder: ItemViewHolder, position: Int) {
        // Item rows show the subItems entry in mainTv and the hItems entry in subTv.
        holder.mainTv.text = subItems[position]
        holder.subTv.text = hItems[position]
    }

    private fun openSuggestionFragment(holder: ItemViewHolder) {
        // Initiate new fragment and add the clicked position to it as arguments
        val suggestionFragment = SuggestionFragment()
        // Header rows are counted in this position, so an item directly after a single header
        // passes 1 as SUGGESTION_NUMBER.
        val clickedPosition = holder.bindingAdapterPosition
        suggestionFragment.setArguments(
            bundleOf(
                CHALLENGE_ICON to subItems[clickedPosition],
                CHALLENGE_NAME to hItems[clickedPosition],
                SUGGESTION_NUMBER to holder.bindingAdapterPosition
            )
        )

        // Present new fragment by replacing the current fragment and adding to back stack
        activityContext.supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, suggestionFragment, SUGGESTION_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit()
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerTv = view.findViewById<TextView>(R.id.h_tv)
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainTv = view.findViewById<TextView>(R.id.main_tv)
        val subTv = view.findViewById<TextView>(R.id.sub_tv)
    }

    companion object {
        private const val HEADER = "HEADER"
        private const val HEADER_A = "HEADER_A"
        private const val HEADER_B = "HEADER_B"
        private const val HEADER_C = "HEADER_C"
        private const val HEADER_D = "HEADER_D"
        /**
         * These argument keys must match the ones SuggestionFragment reads back in readArguments.
         */
        private const val CHALLENGE_ICON = "CHALLENGE_ICON"
        private const val CHALLENGE_NAME = "CHALLENGE_NAME"
        private const val SUGGESTION_NUMBER = "SUGGESTION_NUMBER"
        private const val SUGGESTION_FRAGMENT_TAG = "SuggestionFragment"
    }

}
