/*
 * Shows challenge rows from a cursor in a RecyclerView. Tapping a row swaps a container for a
 * dashboard fragment with that row's id, name and icon. Swiping a row toward the end draws an icon
 * behind it and opens the delete dialog with the row's id and position. Callers supply data
 * through swapCursor, which closes the previous cursor. They must also attach touchHelper to the
 * RecyclerView, or swipes have no effect.
 */
package app.alrofen.challenges

import app.analytics.formatElapsed
import app.analytics.getTintedDrawable
import app.analytics.resolveThemeColor
import app.alrofen.challenge.Challenge
import android.database.Cursor
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.core.os.bundleOf

/**
 * [RecyclerView.Adapter] that lists challenges from a cursor.
 *
 * Tapping a row opens the [ChallengeDashboardFragment]. Swiping a row shows
 * the [ChallengeDeleteDialogFragment].
 *
 * @param activityContext The hosting fragment activity
 */
internal class ChallengeListAdapter(
    private val activityContext: FragmentActivity,
) : RecyclerView.Adapter<ChallengeListAdapter.ChallengeViewHolder>() {
    /**
     * Created in init by setupSwipeHelper and public, so the hosting screen can attach it to its
     * RecyclerView.
     */
    lateinit var touchHelper: ItemTouchHelper
    private var cursor: Cursor? = null
    private var iconWidth = 0
    private var iconHeight = 0
    private var iconMargin = 0
    /**
     * The icon and its size and margin are loaded once in init and reused for every swipe drawn.
     */
    private var icon: Drawable? = null

    /** ViewHolder for a single challenge row in the list. */
    internal class ChallengeViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(2131361979)
        val subtitleView: TextView = view.findViewById(2131361980)
        val detailView: TextView = view.findViewById(2131361981)
        /**
         * Filled by bindHolder. The click and swipe handlers read the id, name and icon from here,
         * so they act on the row as it was last bound, not on the cursor's current position.
         */
        val data = Challenge()
    }

    init {
        this.loadIconDrawable()
        this.setupSwipeHelper()
        // Stable ids come from getItemId, which reads column 0 of the cursor.
        this.setHasStableIds(true)
    }

    private fun loadIconDrawable() {
        val iconColor = activityContext.resolveThemeColor(2130968871)
        icon = activityContext.getTintedDrawable(2131230938, iconColor)
        icon?.let {
            iconWidth = it.intrinsicWidth
            iconHeight = it.intrinsicHeight
            iconMargin = activityContext.resources.getDimensionPixelSize(2131166011)
        }
    }

    private fun openDashboard(holder: ChallengeViewHolder) {
        val dashboard = ChallengeDashboardFragment()
        val args =
            bundleOf(
                "CHALLENGE_ID" to holder.data.id,
                "CHALLENGE_NAME" to holder.data.name,
                "CHALLENGE_ICON" to holder.data.icon,
            )
        // The fragment is added to the back stack, so Back returns to this list instead of leaving
        // the screen.
        dashboard.arguments = args
        activityContext
            .supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(2131362007, dashboard, "ChallengeDashboardFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun bindClickListener(holder: ChallengeViewHolder) {
        holder.itemView.setOnClickListener {
            openDashboard(holder)
        }
    }

    private fun setupSwipeHelper() {
        val callback =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.END) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder,
                ): Boolean = false

                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int,
                ) {
                    val position = viewHolder.bindingAdapterPosition
                    // A swipe on a row without an adapter position is ignored.
                    if (position == RecyclerView.NO_POSITION) return
                    val id = (viewHolder as ChallengeViewHolder).data.id
                    onItemSwiped(id, position)
                }

                // Does nothing when the selected row changes and does not call the base
                // implementation.
                override fun onSelectedChanged(
                    viewHolder: RecyclerView.ViewHolder?,
                    actionState: Int,
                ) = Unit

                // Draws the icon in the area uncovered by the swiped row.
                override fun onChildDraw(
                    canvas: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean,
                ) {
                    val item = viewHolder.itemView
                    // Centres the icon vertically in the row. For a row spanning 100 to 220 and an
                    // icon 48 high, the top is 100 + (120 - 48) / 2 = 136 and the bottom is 184.
                    val iconTop = item.top + (item.bottom - item.top - iconHeight) / 2
                    val iconBottom = iconTop + iconHeight
                    // The icon's horizontal position is fixed at the row's left edge plus the
                    // margin and does not depend on dX.
                    val iconLeft = item.left + iconMargin
                    val iconRight = item.left + iconMargin + iconWidth
                    icon!!.setBounds(iconLeft, iconTop, iconRight, iconBottom)
                    icon!!.draw(canvas)
                    // The base call draws the row shifted by dX after the icon, so the icon stays
                    // hidden except where the row has moved aside.
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        touchHelper = ItemTouchHelper(callback)
    }

    private fun onItemSwiped(
        id: Long,
        position: Int,
    ) {
        // The position is passed so the dialog's cancel callback can report which row was swiped.
        ChallengeDeleteDialogFragment
            .newInstance("ChallengeListFragment", id, position)
            .show(activityContext.supportFragmentManager, null)
    }

    fun bindHolder(
        holder: ChallengeViewHolder,
        position: Int,
    ) {
        // Only called for positions below getItemCount, which is 0 while no cursor is set, so the
        // cursor is present here.
        val c = cursor!!
        c.moveToPosition(position)
        // Cursor column order is 0 id, 1 name, 2 icon, and 3 an elapsed value shown through
        // formatElapsed.
        holder.data.id = c.getLong(0)
        holder.data.name = c.getString(1)
        holder.data.icon = c.getString(2)
        // The title line shows the icon string, and the subtitle shows the name.
        holder.titleView.text = holder.data.icon
        holder.subtitleView.text = holder.data.name
        // A zero in column 3 shows a fixed string. Any other value shows a label, ": " and the
        // formatted elapsed value.
        if (c.getInt(3) == 0) {
            holder.detailView.text = activityContext.getString(2131951992)
        } else {
            holder.detailView.text = "${activityContext.getString(2131951659)}: ${formatElapsed(c.getInt(3))}"
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ChallengeViewHolder {
        val view =
            LayoutInflater
                .from(parent.context)
                .inflate(2131558436, parent, false)
        val holder = ChallengeViewHolder(view)
        // The listener is set once per holder and reads holder.data when clicked, so a recycled
        // holder opens whichever row it currently shows.
        bindClickListener(holder)
        return holder
    }

    fun swapCursor(newCursor: Cursor?) {
        // Passing the cursor already held returns early, so the cursor in use is not closed under
        // the list.
        if (newCursor === cursor) return
        // The adapter owns every cursor it is given and closes the old one when it is replaced,
        // including when it is replaced by null.
        cursor?.close()
        cursor = newCursor
        notifyDataSetChanged()
    }

    /**
     * Zero rows while no cursor is set.
     */
    override fun getItemCount(): Int = cursor?.count ?: 0

    override fun getItemId(position: Int): Long {
        // Without a cursor the id is -1. Otherwise it is column 0 of the row.
        val c = cursor ?: return -1
        c.moveToPosition(position)
        return c.getInt(0).toLong()
    }

    override fun onBindViewHolder(
        holder: ChallengeViewHolder,
        position: Int,
    ) {
        this.bindHolder(holder, position)
    }
}
