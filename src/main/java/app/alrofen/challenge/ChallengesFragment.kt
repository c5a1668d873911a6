/*
 * Shows the user's challenges as a list loaded from the content provider, with a score card above
 * it, an options menu and a button that adds a challenge. onCreate stores the host activity and
 * the default preferences, which every later step reads. onViewCreated binds the views, wires the
 * toolbar, menu, list and button, and starts the cursor loader; onResume reloads the cursor and
 * the points total. Loaded cursors arrive in onLoadFinished, which hands them to the adapter and
 * switches between the list and the empty view. Menu actions and clicks replace R.id.container
 * with another fragment and add the change to the back stack.
 */
package app.alrofen.challenge

import app.analytics.canScheduleExactAlarms
import app.analytics.formatGroupedNumber
import app.analytics.isFragmentUnavailable
import app.analytics.resolveThemeColor
import app.analytics.tintMenuIcon
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.alrofen.challenges.ChallengeEditFragment
import app.alrofen.challenges.ChallengeListAdapter
import app.alrofen.database.MyContentProvider
import app.alrofen.settings.SettingsFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import app.history.HistoryFragment
import app.premium.BillingManager
import app.premium.PaywallFragment
import app.premium.PurchasePromptDialog
import app.settings.ExactAlarmPermissionDialog

/**
 * Acts as its own cursor-loader callback and as the listener for PointsLoadTask, so both the
 * challenge rows and the points total are delivered back into this fragment.
 */
class ChallengesFragment : Fragment(),
    PointsLoadTask.PointsListener,
    LoaderManager.LoaderCallbacks<Cursor?> {

    /**
     * Set in onCreate from requireActivity; any method that runs before onCreate would hit an
     * uninitialized lateinit.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences

    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private var actionBar: ActionBar? = null
    private lateinit var toolbar: MaterialToolbar
    /**
     * Nullable because it is built only in onViewCreated, while loader callbacks and
     * notifyItemChanged can run when it is still unset.
     */
    private var adapter: ChallengeListAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var scoreCard: View
    private lateinit var scoreView: TextView
    private lateinit var rewardBadge1: View
    private lateinit var rewardBadge2: View
    private lateinit var fab: View
    private lateinit var emptyView: View

    /**
     * Set true after onViewCreated calls initLoader, so the onResume that follows does not start
     * the same query a second time; later resumes find it false and restart the loader.
     */
    private var skipReload = false

    private fun loadPreferences() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    }

    private fun setupRecyclerView() {
        adapter = ChallengeListAdapter(activityContext)
        // The adapter's ItemTouchHelper must be attached to this RecyclerView, or its swipe and
        // drag gestures have no effect.
        adapter!!.touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activityContext)
    }

    private fun setupScoreCard() {
        scoreCard.setOnClickListener {
            openHistory()
        }
        // The flag is read only when the view is created, so a change made while this view exists
        // shows only after the view is rebuilt.
        val newReward = sharedPrefs.getBoolean("PREF_NEW_REWARD", false)
        rewardBadge1.visibility = if (newReward) View.VISIBLE else View.GONE
        rewardBadge2.visibility = if (newReward) View.VISIBLE else View.GONE
    }

    private fun openHistory() {
        val tx = activityContext.supportFragmentManager.beginTransaction()
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        tx.replace(R.id.container, HistoryFragment(), "HistoryListFragment")
        tx.addToBackStack(null)
        tx.commit()
    }

    private fun setupFab() {
        fab.setOnClickListener { openChallengeEditor() }
    }

    /**
     * Free users are limited to five challenges. Because sortOrder also caps their query at five
     * rows, itemCount reaches at most 5, so the >= 5 test stops creation once the cap is reached.
     * For example, a free user with five rows sees the purchase prompt instead of the editor.
     */
    private fun openChallengeEditor() {
        if (!BillingManager.PremiumHelper.isPremium(activityContext) &&
            adapter!!.itemCount >= 5
        ) {
            val dialog = PurchasePromptDialog.newInstance(
                R.drawable.ic_unlock,
                R.string.title_premium_create_challenges
            )
            dialog.show(activityContext.supportFragmentManager, "PremiumFeatureDialog")
            return
        }
        val fragment: Fragment = ChallengeEditFragment()
        val args = Bundle()
        // MODE_CREATE tells ChallengeEditFragment to start a new challenge; no challenge id is
        // passed.
        args.putInt("MODE", ChallengeEditFragment.MODE_CREATE)
        fragment.arguments = args
        val tx = activityContext.supportFragmentManager.beginTransaction()
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        tx.replace(
            R.id.container,
            fragment,
            "ChallengeEditFragment"
        )
        // Adding the change to the back stack lets Back return to this list.
        tx.addToBackStack(null)
        tx.commit()
    }

    /**
     * With SCROLL, ENTER_ALWAYS and SNAP, the card scrolls away with the list, comes back on any
     * upward scroll and snaps fully open or fully closed.
     */
    private fun expandScoreCard() {
        val lp = scoreCard.layoutParams as AppBarLayout.LayoutParams
        lp.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        // New scroll flags take effect only after a layout pass, so one is requested here.
        scoreCard.requestLayout()
    }

    private fun collapseScoreCard() {
        val lp = scoreCard.layoutParams as AppBarLayout.LayoutParams
        // Zero flags keep the card fixed in the app bar, so it does not scroll while the empty
        // view is shown.
        lp.scrollFlags = 0
        scoreCard.requestLayout()
    }

    private fun showEmptyState() {
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    private fun showList() {
        emptyView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.challenge_list_fragment)
        appBarLayout = view.findViewById(R.id.challenge_list_appbar)
        toolbar = view.findViewById(R.id.toolbar)
        scoreCard = view.findViewById(R.id.score_card)
        scoreView = view.findViewById(R.id.score_view)
        rewardBadge1 = view.findViewById(R.id.reward_badge_1)
        rewardBadge2 = view.findViewById(R.id.reward_badge_2)
        recyclerView = view.findViewById(R.id.challenge_list_view)
        emptyView = view.findViewById(R.id.challenge_empty_view)
        fab = view.findViewById(R.id.fab_add_challenge)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_challenge_list, container, false
        )
    }

    private fun setupInsets() {
        // The listener applies system-bar, cutout and keyboard insets to the views by hand. The
        // top and side insets become margins on the root layout. The bottom inset is added to the
        // button margin and to the list's bottom padding instead, so rows can draw behind the
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(
            mainLayout
        ) { _, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
            )
            var params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = insets.top
            params.bottomMargin = 0
            params.leftMargin = insets.left
            params.rightMargin = insets.right
            mainLayout.layoutParams = params

            val fabParams = fab.layoutParams as ViewGroup.MarginLayoutParams
            // For example, a 48-pixel bottom inset and a fab_margin of 16 pixels give a bottom
            // margin of 64.
            fabParams.bottomMargin =
                (insets.bottom + resources.getDimension(R.dimen.fab_margin)).toInt()
            fab.layoutParams = fabParams

            val bottomPadding =
                (insets.bottom + resources.getDimensionPixelSize(R.dimen.list_bottom_padding))
            recyclerView.setPadding(
                recyclerView.paddingLeft, recyclerView.paddingTop,
                recyclerView.paddingRight, bottomPadding
            )
            // Returning CONSUMED stops child views from getting these insets again, so the spacing
            // is not applied twice.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onResume() {
        super.onResume()
        // The lift target is set again on every resume, so the app bar lifts when this list
        // scrolls.
        appBarLayout.setLiftOnScrollTargetViewId(recyclerView.id)
        loadStats()
        if (skipReload) {
            skipReload = false
        } else {
            // Loader id 0 must match the id used in initLoader, so the existing loader is
            // restarted and fresh rows are picked up after returning from other screens.
            loaderManager.restartLoader(0, null, this)
        }
        // The permission is checked on every resume, so this non-cancelable dialog keeps coming
        // back until exact alarms are allowed.
        if (!canScheduleExactAlarms(activityContext)) {
            val dialog = ExactAlarmPermissionDialog()
            dialog.isCancelable = false
            dialog.show(activityContext.supportFragmentManager, "AlarmAccessDialog")
        }
    }

    private fun loadStats() {
        // The premium flag is passed to the task, and the result comes back through
        // onPointsLoaded.
        PointsLoadTask(
            activityContext,
            BillingManager.PremiumHelper.isPremium(activityContext),
            this
        ).execute()
    }

    override fun onPointsLoaded(points: Int) {
        // The task can finish after the fragment is detached or its view is gone; this check stops
        // the update from touching views that no longer exist.
        if (isFragmentUnavailable(this)) return
        // The points are formatted with digit grouping and placed into the R.string.date_label
        // template.
        val formattedScore = activityContext.formatGroupedNumber(points.toDouble())
        scoreView.text = String.format(getString(R.string.date_label), formattedScore)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupInsets()
        setupScoreCard()
        setupToolbar()
        setupMenu()
        setupRecyclerView()
        setupFab()
        showThemeAnnouncement(savedInstanceState)
        // initLoader reuses an existing loader with id 0 across configuration changes instead of
        // running the query again.
        loaderManager.initLoader(0, null, this)
        skipReload = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivity()
        loadPreferences()
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // setSupportActionBar must run first; if the activity still has no action bar, the title
        // and up-button setup are skipped.
        val bar = (activityContext as AppCompatActivity).supportActionBar ?: return
        actionBar = bar
        actionBar?.setTitle(R.string.app_name)
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(false)
    }

    private fun setupMenu() {
        // Tying the provider to viewLifecycleOwner with RESUMED shows these items only while this
        // fragment is resumed, and removes them when its view is destroyed.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_score_list_fragment, menu)
                MenuCompat.setGroupDividerEnabled(menu, true)
            }

            override fun onPrepareMenu(menu: Menu) {
                // onPrepareMenu runs each time the menu is prepared, so the premium item's
                // visibility follows the current premium state.
                updateMenuTitles(menu)
                tintMenuIcons(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return onMenuItemClicked(menuItem)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun updateMenuTitles(menu: Menu) {
        val premium = menu.findItem(R.id.action_premium)
        if (premium != null) {
            // Premium users do not see the purchase entry.
            premium.isVisible = !BillingManager.PremiumHelper.isPremium(activityContext)
        }
        val premiumItem = menu.findItem(R.id.action_premium)
        if (premiumItem != null) {
            premiumItem.title = getString(R.string.title_purchase_fragment)
                .uppercase()
        }
        val suggestionsItem = menu.findItem(R.id.action_suggestions)
        if (suggestionsItem != null) {
            suggestionsItem.title = getString(R.string.title_suggestion_list)
                .uppercase()
        }
        val settingsItem = menu.findItem(R.id.action_settings)
        if (settingsItem != null) {
            settingsItem.title = getString(R.string.title_settings_fragment)
                .uppercase()
        }
    }

    private fun onMenuItemClicked(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                openSettings()
                return true
            }

            R.id.action_suggestions -> {
                openSuggestions()
                return true
            }

            R.id.action_premium -> {
                openPurchase()
                return true
            }
        }
        // Returning false for other item ids lets other menu providers or the activity handle
        // them.
        return false
    }

    private fun openSettings() {
        val tx = activityContext.supportFragmentManager.beginTransaction()
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        tx.replace(
            R.id.container,
            SettingsFragment(),
            "SettingsFragment"
        )
        tx.addToBackStack(null)
        tx.commit()
    }

    private fun tintMenuIcons(menu: Menu) {
        // The icons are tinted with the theme's colorOnSurfaceInverse attribute, so all three
        // match the current theme.
        val tint = activityContext.resolveThemeColor(com.google.android.material.R.attr.colorOnSurfaceInverse)
        menu.tintMenuIcon(R.id.action_premium, tint)
        menu.tintMenuIcon(R.id.action_suggestions, tint)
        menu.tintMenuIcon(R.id.action_settings, tint)
    }

    private fun showThemeAnnouncement(savedInstanceState: Bundle?) {
        // A non-null savedInstanceState means the fragment is being recreated, so the announcement
        // is not shown again.
        if (savedInstanceState != null) return
        if (sharedPrefs.getBoolean("PREF_SHOW_ANNOUNCEMENT_THEME_COLORS", false)) {
            val dialog = ThemeColorsAnnouncementDialog()
            dialog.show(
                activityContext.supportFragmentManager,
                "ThemeColorsAnnouncementDialog"
            )
            // Clearing the flag right after showing the dialog makes it appear only once.
            sharedPrefs.edit()
                .putBoolean("PREF_SHOW_ANNOUNCEMENT_THEME_COLORS", false)
                .apply()
        }
    }

    private fun openSuggestions() {
        val tx = activityContext.supportFragmentManager.beginTransaction()
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        tx.replace(
            R.id.container,
            SuggestionListFragment(),
            "SuggestionListFragment"
        )
        tx.addToBackStack(null)
        tx.commit()
    }

    private fun openPurchase() {
        val tx = activityContext.supportFragmentManager.beginTransaction()
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        tx.replace(
            R.id.container,
            PaywallFragment.newInstance(false),
            "PurchaseFragment"
        )
        tx.addToBackStack(null)
        tx.commit()
    }

    fun notifyItemChanged(pos: Int) {
        // Does nothing while the adapter is still unset.
        adapter?.notifyItemChanged(pos)
    }

    fun deleteChallenge(id: Long) {
        // The delete runs in ChallengeDeleteTask; this method does not touch the adapter itself.
        ChallengeDeleteTask(activityContext, id).execute()
    }

    override fun onLoaderReset(loader: Loader<Cursor?>) {
        // Passing null drops the adapter's hold on the old cursor before the loader releases it.
        adapter?.swapCursor(null)
    }

    fun onChallengesLoaded(loader: Loader<Cursor?>, data: Cursor?) {
        // A load that arrives before setupRecyclerView has built the adapter is ignored.
        adapter ?: return
        adapter!!.swapCursor(data)
        // A null cursor counts as zero rows, so it also gives the empty view and a fixed score
        // card.
        if ((data?.getCount() ?: 0) == 0) {
            collapseScoreCard()
            showEmptyState()
        } else {
            expandScoreCard()
            showList()
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor?> {
        // The c. and h. prefixes must match the table aliases of the joined query behind
        // CHALLENGES_EXTENDED_URI.
        val columns = arrayOf(
            "c._id",
            "c.challenge_name",
            "c.challenge_icon",
            "avg(h.history_seconds)"
        )
        val uri = MyContentProvider.CHALLENGES_EXTENDED_URI
        val sortOrder = this.sortOrder
        // Selection and its arguments are null, so every row the provider returns is loaded,
        // subject only to the sort string.
        return CursorLoader(
            activityContext, uri, columns,
            null, null, sortOrder
        )
    }

    /**
     * Returns sort order string for challenges.
     * Sorts alphabetically by name.
     * Limits free tier users to 5 challenges.
     * 
     * @return Sort order string for database query
     */
    private val sortOrder: String
        get() {
            // The limit clause is appended to the ORDER BY text passed to the provider, so the
            // query itself caps the rows rather than the adapter. This five-row cap is what
            // openChallengeEditor relies on when it compares itemCount with 5.
            return if (BillingManager.PremiumHelper.isPremium(activityContext)) {
                "challenge_name COLLATE LOCALIZED"
            } else {
                "challenge_name COLLATE LOCALIZED limit 5"
            }
        }

    override fun onLoadFinished(loader: Loader<Cursor?>, data: Cursor?) {
        // All loaders here use id 0, so every finished load is treated as the challenge list.
        onChallengesLoaded(loader, data)
    }
}
