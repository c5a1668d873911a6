/*
 * Shows the stored history as a list, loaded from the content provider through a CursorLoader and
 * passed to HistoryAdapter, along with a toolbar menu for clearing all history and a purchase card
 * for non-premium users. onCreate must run first because it sets the activity and preferences that
 * every later step reads. onViewCreated binds and configures the views, then starts the loader
 * once and sets skipNextLoad so the onStart that follows does not reload. Later onStart calls
 * restart the loader to re-query. Deletions run as tasks: clearing everything follows a fragment
 * result from DeleteAllHistoryDialog, and each single-entry deletion is followed by
 * HistoryTrimTask.
 */
package app.history

import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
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
import app.analytics.resolveThemeColor
import app.analytics.tintMenuIcon
import app.alrofen.database.MyContentProvider
import app.premium.BillingManager
import app.premium.PaywallFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import app.alrofen.R

class HistoryFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, DeleteEntryTask.DeleteCallback {

    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    // Set after the first initLoader so the following onStart does not restart it
    private var skipNextLoad = false
    private lateinit var adapter: HistoryAdapter

    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var messageCard: View
    private lateinit var recyclerView: RecyclerView

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun initPreferences() {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    }

    /**
     * Results posted under the key "DeleteAllHistoryDialog" reach deleteIfRequested while this
     * fragment is at least started. Because the fragment is passed as the lifecycle owner, the
     * listener is removed when the fragment is destroyed.
     */
    private fun registerDeleteResultListener() {
        parentFragmentManager.setFragmentResultListener(
                "DeleteAllHistoryDialog",
                this
        ) { _, result -> deleteIfRequested(result) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initPreferences, which reads activityContext to open the default
        // SharedPreferences.
        initActivity()
        initPreferences()
        registerDeleteResultListener()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        clearNewRewardFlag()
        applyWindowInsets()
        setupToolbar()
        setupMenuProvider()
        setupList()

        // Loader id 0 is used again by restartLoader in onStart. If a loader with this id already
        // exists, initLoader reuses it and delivers its last cursor.
        loaderManager.initLoader(0, null, this)
        skipNextLoad = true
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.history_frameLayout)
        appBarLayout = view.findViewById(R.id.history_appbar)
        toolbar = view.findViewById(R.id.history_toolbar)
        messageCard = view.findViewById(R.id.record_card_holder)
        recyclerView = view.findViewById(R.id.recycleView)
    }

    /**
     * Writes only when the flag is set, so opening the screen normally causes no preference write.
     */
    private fun clearNewRewardFlag() {
        if (sharedPrefs.getBoolean("PREF_NEW_REWARD", false)) {
            sharedPrefs.edit().putBoolean("PREF_NEW_REWARD", false).apply()
        }
    }

    private fun applyWindowInsets() {
        // Top, left and right insets become margins on the root layout. The bottom inset is added
        // to the list's padding instead, so rows can scroll behind the navigation bar or keyboard
        // and the last row can still move above them.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime()
            )

            (mainLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = insets.top
                bottomMargin = 0
                leftMargin = insets.left
                rightMargin = insets.right
                // Assigning the params back makes the view lay itself out again with the new
                // margins.
                mainLayout.layoutParams = this
            }

            // For example, a list_bottomPadding of 16px with a 48px bottom inset gives 64px of
            // bottom padding.
            recyclerView.updatePadding(
                    bottom = resources.getDimensionPixelSize(R.dimen.list_bottomPadding) + insets.bottom
            )

            // Consuming the insets stops child views from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).run {
            setSupportActionBar(toolbar)
            supportActionBar?.run {
                setTitle(R.string.title_history_fragment)
                setDisplayHomeAsUpEnabled(true)
                navigationMode = ActionBar.NAVIGATION_MODE_STANDARD
                setDisplayShowTitleEnabled(true)
            }
        }
    }

    private fun setupList() {
        setupRecyclerView()
        setupMessageCard()
    }

    private fun setupRecyclerView() {
        adapter = HistoryAdapter(activityContext)

        val helper = adapter.touchHelper
        helper.attachToRecyclerView(recyclerView)

        recyclerView.apply {
            adapter = this@HistoryFragment.adapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activityContext)
        }
    }

    private fun setupMessageCard() {
        // The premium state is checked only when the view is created, so a purchase does not hide
        // the card until the view is created again.
        if (BillingManager.isPremium(activityContext)) {
            messageCard.visibility = View.GONE
        } else {
            messageCard.visibility = View.VISIBLE
            messageCard.setOnClickListener { showPurchaseDialog() }
        }
    }

    /**
     * Tied to viewLifecycleOwner at RESUMED, so the menu items appear only while the view is
     * resumed and are removed when the view is destroyed.
     */
    private fun setupMenuProvider() {
        activityContext.addMenuProvider(
                object : MenuProvider {
                    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                        menuInflater.inflate(R.menu.history, menu)
                    }

                    // Runs every time the menu is prepared, so the delete title and tint are set
                    // again each time.
                    override fun onPrepareMenu(menu: Menu) {
                        updateDeleteTitle(menu)
                        tintDeleteIcon(menu)
                    }

                    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                        return handleMenuItem(menuItem)
                    }
                },
                viewLifecycleOwner, Lifecycle.State.RESUMED
        )
    }

    private fun updateDeleteTitle(menu: Menu) {
        menu.findItem(R.id.action_delete)?.let {
            // Kotlin's uppercase() does not depend on the locale, so "Delete" always becomes
            // "DELETE".
            val title = getString(R.string.menu_delete).uppercase()
            it.title = title
        }
    }

    private fun tintDeleteIcon(menu: Menu) {
        menu.tintMenuIcon(R.id.action_delete, activityContext.resolveThemeColor(R.attr.colorOnSurface))
    }

    /**
     * Returning true consumes the selection, and false lets other menu providers handle the item.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete -> {
                showClearHistoryDialog()
                true
            }
            android.R.id.home -> {
                activityContext.supportFragmentManager.popBackStack()
                true
            }
            else -> false
        }
    }

    private fun showClearHistoryDialog() {
        DeleteAllHistoryDialog().show(activityContext.supportFragmentManager, null)
    }

    private fun deleteIfRequested(bundle: Bundle) {
        // A bundle without the "DELETE" key reads as false, so nothing is cleared.
        if (bundle.getBoolean("DELETE")) {
            ClearHistoryTask(activityContext).execute()
        }
    }

    override fun onStart() {
        super.onStart()
        // Makes the app bar lift when the list is scrolled; set again on every start.
        appBarLayout.liftOnScrollTargetViewId = recyclerView.id

        // The first start after onViewCreated skips the reload because initLoader has just run.
        // Every later start re-queries the history.
        if (skipNextLoad) {
            skipNextLoad = false
        } else {
            loaderManager.restartLoader(0, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val uri = MyContentProvider.HISTORY_URI
        // A null projection returns every column. Sorting by history_date descending puts the
        // newest entries first.
        return CursorLoader(activityContext, uri, null, null, null, "history_date desc")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // The loader owns this cursor, so the adapter only swaps it in and does not close it.
        adapter.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Clears the adapter's reference before the loader releases its cursor.
        adapter.swapCursor(null)
    }

    override fun onEntryDeleted() {
        // Runs after each single-entry deletion reported by DeleteEntryTask.
        HistoryTrimTask(activityContext).execute()
    }

    /**
     * Public entry point; the deletion runs in DeleteEntryTask, which calls back onEntryDeleted.
     */
    fun deleteEntry(id: Long) {
        DeleteEntryTask(activityContext, id, this).execute()
    }

    fun notifyItemChanged(position: Int) {
        adapter.notifyItemChanged(position)
    }

    private fun showPurchaseDialog() {
        // Replaces the container with the paywall and adds the change to the back stack, so
        // pressing back returns to the history screen.
        activityContext.supportFragmentManager
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.container, PaywallFragment.newInstance(false), "PurchaseFragment")
                .addToBackStack(null)
                .commit()
    }
}
