/*
 * Shows the rows of a history cursor in a RecyclerView. Each row shows a date, a lock, history or
 * challenge icon, a description chosen by reason code, and a signed points amount. swapCursor
 * installs a cursor, snapshots the premium state and the row bounds, then rebinds everything.
 * bindRow copies columns 0–9 into the holder's entry, and each bind helper reads from that entry.
 * The ItemTouchHelper built in init handles swipes toward the end: reason 1 rows open a delete
 * confirmation, while other rows show a premium toast and are rebound.
 */
package app.history

import android.database.Cursor
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.analytics.formatElapsed
import app.analytics.formatGroupedNumber
import app.analytics.getCurrentLocale
import app.analytics.getTintedDrawable
import app.analytics.parseDate
import app.analytics.resolveThemeColor
import app.premium.BillingManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs
import app.alrofen.R

class HistoryAdapter(private val activityContext: FragmentActivity) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {
    /**
     * Public so the list owner can attach it to its RecyclerView, because swipes and onChildDraw
     * only run once it is attached.
     */
    lateinit var touchHelper: ItemTouchHelper

    /**
     * Parses the stored twelve-digit date strings with a fixed English locale, so parsing does not
     * vary with the device language.
     */
    private lateinit var formatYmdHm: SimpleDateFormat
    /**
     * Built from the locale's best ordering of month, day and year, so the display order follows
     * the user's locale.
     */
    private lateinit var formatDateDisplay: SimpleDateFormat

    private lateinit var deleteIcon: Drawable
    private lateinit var forbiddenIcon: Drawable

    private var colorPositive = 0
    private var colorNegative = 0

    private var iconMargin = 0

    private var deleteIconWidth = 0
    private var deleteIconHeight = 0
    private var forbiddenIconWidth = 0
    private var forbiddenIconHeight = 0

    /**
     * Null means there is no data, so getItemCount returns 0.
     */
    private var cursor: Cursor? = null

    /**
     * premium, limitStart and lastPosition are snapshots taken in swapCursor, so a purchase made
     * later only unlocks rows on the next swap. For example, with 25 rows limitStart is 15 and
     * positions 0–14 are locked. With 10 rows or fewer nothing is locked.
     */
    private var premium = false
    private var limitStart = 0
    private var lastPosition = 0

    init {
        initResources()
        setupTouchHelper()
        // Stable ids must be turned on before any observer is registered, which the init block
        // guarantees.
        setHasStableIds(true)
    }

    private fun initResources() {
        formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)

        val pattern = DateFormat.getBestDateTimePattern(activityContext.getCurrentLocale(), "MMM d, yyyy")
        formatDateDisplay = SimpleDateFormat(pattern, activityContext.getCurrentLocale())
        colorPositive = activityContext.resolveThemeColor(R.attr.colorPositive)
        colorNegative = activityContext.resolveThemeColor(R.attr.colorError)
        val forbiddenIconResId = R.drawable.ic_block_24dp
        val deleteIconResId = R.drawable.ic_delete_forbidden_24dp
        val iconColor = activityContext.resolveThemeColor(R.attr.colorControlNormal)
        // A null drawable throws here, while the adapter is being built, rather than later while
        // drawing.
        deleteIcon = activityContext.getTintedDrawable(deleteIconResId, iconColor)!!
        forbiddenIcon = activityContext.getTintedDrawable(forbiddenIconResId, iconColor)!!
        iconMargin = activityContext.resources.getDimensionPixelSize(R.dimen.content_edge_margin)
        // The intrinsic sizes are cached once so onChildDraw can compute icon bounds on each frame
        // without querying the drawables.
        deleteIconWidth = deleteIcon.intrinsicWidth
        deleteIconHeight = deleteIcon.intrinsicHeight
        forbiddenIconWidth = forbiddenIcon.intrinsicWidth
        forbiddenIconHeight = forbiddenIcon.intrinsicHeight
    }

    /**
     * Only reason 1 rows can be deleted by swiping. The same test picks which icon onChildDraw
     * paints.
     */
    private fun isDeletableReason(reason: Int): Boolean {
        return reason == 1
    }

    private fun handleSwipe(holder: HistoryViewHolder) {
        val position = holder.adapterPosition
        // A holder with no adapter position, such as one already removed, is ignored.
        if (position == RecyclerView.NO_POSITION) return

        if (isDeletableReason(holder.itemData.reason)) {
            // Only the id and position are handed on; the deletion itself does not happen in this
            // adapter.
            showConfirmDeleteDialog(holder.itemData.id, position)
        } else {
            showRestrictedToast(position)
        }
    }

    private fun bindDate(holder: HistoryViewHolder) {
        val dateString = holder.itemData.date
        // If parseDate yields null, the date view is left as it is.
        parseDate(dateString, formatYmdHm)?.let { date ->
            holder.dateView.text = formatDateDisplay.format(date)
        }
    }

    /**
     * Locked rows return early with a lock icon, so their reason is never looked at.
     */
    private fun bindStatus(holder: HistoryViewHolder, position: Int) {
        // Older rows are locked unless premium
        if (!premium && position < limitStart) {
            holder.statusIcon.setImageResource(R.drawable.ic_lock_24dp)
            holder.statusIcon.visibility = View.VISIBLE
            holder.titleView.visibility = View.GONE
            return
        }
        // Reason 1 shows the challengeIcon string as text in titleView. Every other reason shows
        // the history drawable instead.
        when (holder.itemData.reason) {
            1 -> {
                holder.titleView.text = holder.itemData.challengeIcon
                holder.titleView.visibility = View.VISIBLE
                holder.statusIcon.visibility = View.GONE
            }
            else -> {
                holder.statusIcon.setImageResource(R.drawable.ic_history_24dp)
                holder.statusIcon.visibility = View.VISIBLE
                holder.titleView.visibility = View.GONE
            }
        }
    }

    private fun bindDescription(holder: HistoryViewHolder, position: Int) {
        if (!premium && position < limitStart) {
            holder.infoView.visibility = View.GONE
            return
        }

        holder.infoView.visibility = View.VISIBLE

        // Reasons other than 0, 1 and 2 make the view visible but set no text.
        when (holder.itemData.reason) {
            0 -> bindDefaultLabel(holder)
            1 -> bindCompletedLabel(holder)
            2 -> bindRewardLabel(holder)
        }
    }

    private fun bindDefaultLabel(holder: HistoryViewHolder) {
        holder.infoView.text = String.format(activityContext.getString(R.string.history_empty_info), activityContext.getString(R.string.uncategorised))
    }

    private fun bindCompletedLabel(holder: HistoryViewHolder) {
        // Appends the formatted elapsed seconds in parentheses after the challenge name.
        holder.infoView.text = String.format(activityContext.getString(R.string.history_current_info), holder.itemData.challengeName) + " (" + formatElapsed(holder.itemData.seconds) + ")"
    }

    private fun bindRewardLabel(holder: HistoryViewHolder) {
        holder.infoView.text = String.format(activityContext.getString(R.string.history_pause_info), activityContext.formatGroupedNumber(holder.itemData.reasonAmount.toDouble()))
    }

    private fun bindAmount(holder: HistoryViewHolder, position: Int) {
        if (!premium && position < limitStart) {
            // Locked rows show the purchase prompt in the positive colour instead of an amount.
            holder.amountView.setText(R.string.inapp_purchase)
            holder.amountView.setTextColor(colorPositive)
            return
        }

        // The magnitude is formatted first and the sign added afterwards. For example, -40 gives
        // "-" plus the formatted 40, and 40 gives "+" plus it. Zero gets no sign.
        var amountStr = activityContext.formatGroupedNumber(abs(holder.itemData.points).toDouble())

        if (holder.itemData.points < 0) {
            amountStr = "-$amountStr"
        }

        amountStr = if (holder.itemData.points > 0) "+$amountStr" else amountStr

        holder.amountView.text = String.format(activityContext.getString(R.string.history_amount), amountStr)
        // Zero points take the negative colour, because only values above 0 count as positive.
        holder.amountView.setTextColor(if (holder.itemData.points > 0) colorPositive else colorNegative)
    }

    private fun bindDividers(holder: HistoryViewHolder, position: Int) {
        // The first row hides its top divider and the row at lastPosition hides its bottom one.
        // Both depend on the values set in swapCursor.
        holder.topDivider.visibility = if (position == 0) View.GONE else View.VISIBLE
        holder.bottomDivider.visibility = if (position == lastPosition) View.GONE else View.VISIBLE
    }

    private fun setupTouchHelper()  {
        // Drag flags of 0 disable reordering, and END allows swiping only toward the end edge.
        touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.END) {
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {}
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { handleSwipe(viewHolder as HistoryViewHolder) }
            override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView
                // For example, a 72 px row with a 24 px icon puts the icon's top 24 px below the
                // row's top.
                val itemHeight = itemView.bottom - itemView.top
                val holder = viewHolder as HistoryViewHolder
                val isDeletable = isDeletableReason(holder.itemData.reason)

                // The icon sits at the row's unmoved left edge plus iconMargin, so it is uncovered
                // as the row slides by dX.
                if (isDeletable) {
                    // 1. Calculate the top so the icon is vertically centered
                    // iconMargin is the space between the item's left edge and the start of the icon
                    val top = itemView.top + (itemHeight - deleteIconHeight) / 2
                    val bottom = top + deleteIconHeight
                    val left = itemView.left + iconMargin
                    val right = left + deleteIconWidth

                    // 2. Set bounds
                    deleteIcon.setBounds(left, top, right, bottom)

                    // 3. Draw
                    deleteIcon.draw(canvas)
                } else {
                    // 1. Calculate the top so the icon is vertically centered
                    // iconMargin is the space between the item's left edge and the start of the icon
                    val top = itemView.top + (itemHeight - forbiddenIconHeight) / 2
                    val bottom = top + forbiddenIconHeight
                    val left = itemView.left + iconMargin
                    val right = left + forbiddenIconWidth

                    // 2. Set bounds
                    forbiddenIcon.setBounds(left, top, right, bottom)

                    // 3. Draw
                    forbiddenIcon.draw(canvas)
                }

                // The superclass applies the dX translation to the row view after the icon has
                // been drawn.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
    }

    private fun showConfirmDeleteDialog(id: Long, position: Int) {
        // The fixed tag string and the position are passed so the dialog can identify the list and
        // the row.
        ConfirmDeleteDialog.newInstance("HistoryListFragment", id, position).show(activityContext.supportFragmentManager, null)
    }

    private fun showRestrictedToast(position: Int) {
        Toast.makeText(activityContext, R.string.feature_premium, Toast.LENGTH_LONG).show()
        // Rebinding the swiped row brings it back into view after the restricted toast.
        notifyItemChanged(position)
    }

    private fun bindRow(holder: HistoryViewHolder, position: Int) {
        // The cursor is shared with getItemId, so it is moved here before every read. The column
        // order 0–9 is fixed.
        cursor!!.moveToPosition(position)

        holder.itemData.id = cursor!!.getLong(0)
        holder.itemData.date = cursor!!.getString(1)
        holder.itemData.reason = cursor!!.getInt(2)
        holder.itemData.reasonAmount = cursor!!.getInt(3)
        holder.itemData.challengeId = cursor!!.getLong(4)
        holder.itemData.challengeName = cursor!!.getString(5)
        holder.itemData.challengeIcon = cursor!!.getString(6)
        holder.itemData.seconds = cursor!!.getInt(7)
        holder.itemData.points = cursor!!.getInt(8)
        holder.itemData.archived = cursor!!.getInt(9)

        // The helpers below read only position and itemData, never the cursor.
        bindDividers(holder, position)
        bindStatus(holder, position)
        bindDate(holder)
        bindDescription(holder, position)
        bindAmount(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_history, parent, false)
        return HistoryViewHolder(view)
    }

    fun swapCursor(newCursor: Cursor?) {
        // Passing the same instance again returns early, so a cursor still in use is not closed.
        if (newCursor === cursor) return

        // The adapter owns the cursor it is given and closes the previous one when replaced.
        cursor?.close()

        cursor = newCursor

        premium = BillingManager.isPremium(activityContext)
        // itemCount now reads the new cursor, so these lines must follow the assignment. An empty
        // cursor gives -10 and -1.
        limitStart = itemCount - 10
        lastPosition = itemCount - 1

        // A full rebind is needed because a new limitStart can change the lock state of every row.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (cursor == null) 0 else cursor!!.count
    }

    override fun getItemId(position: Int): Long {
        // Returns -1 when there is no cursor. Otherwise it moves the shared cursor to read column
        // 0.
        if (cursor == null) return -1L

        cursor!!.moveToPosition(position)

        return cursor!!.getInt(0).toLong()
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        bindRow(holder, position)
    }

    /**
     * The views are looked up once per holder. itemData is one reused entry that is overwritten on
     * every bind.
     */
    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.title)
        val statusIcon: ImageView = view.findViewById(R.id.status_icon)
        val dateView: TextView = view.findViewById(R.id.date)
        val infoView: TextView = view.findViewById(R.id.info)
        val amountView: TextView = view.findViewById(R.id.amount)
        val topDivider: View = view.findViewById(R.id.top_divider)
        val bottomDivider: View = view.findViewById(R.id.bottom_divider)
        val itemData = HistoryEntry()
    }
}
