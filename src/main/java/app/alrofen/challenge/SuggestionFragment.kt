/*
 * Shows one suggested challenge: its icon, its name as the toolbar title and a list of steps that
 * SuggestionStepAdapter builds from the suggestion number. The icon, name and number arrive as
 * required arguments read in onCreate, before any view exists. onViewCreated then binds the views
 * and configures insets, toolbar, menu, the step list and the floating button, in that order,
 * because every setup step uses the lateinit view fields. The up button pops the back stack. The
 * floating button logs an analytics action, pops two back-stack entries and opens
 * ChallengeEditFragment with the icon, the name and the adapter's step arrays.
 */
package app.alrofen.challenge

import app.analytics.AnalyticsLogger
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.challenges.ChallengeEditFragment
import app.alrofen.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

class SuggestionFragment : Fragment() {

    // Related layout elements
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView

    private lateinit var suggestionLayout: View
    private lateinit var iconView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var fab: View

    // Other class-wide variables
    private lateinit var activityContext : FragmentActivity

    private lateinit var challengeIcon: String
    private lateinit var challengeName: String

    private lateinit var adapter: SuggestionStepAdapter
    /**
     * Bundle.getInt returns 0 for a missing key, so an absent argument is read the same as
     * suggestion 0.
     */
    private var suggestionNumber = 0

    // ==================== FRAGMENT LIFECYCLE METHODS ====================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before readArguments and before any view setup, since the toolbar, menu and adapter
        // setup all use activityContext.
        captureActivity()
        readArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_suggestion, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Applied again on every resume, pointing the app bar's lift-on-scroll state at this
        // fragment's NestedScrollView by its id.
        setAppBarLiftTarget()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first, because every later setup call reads the lateinit view fields and would
        // throw UninitializedPropertyAccessException without them.
        bindViews(view)
        setupWindowInsets()
        setupToolbar()
        setupMenuProvider()
        setupViews()
        setIconText()
    }

    // ==================== INITIALIZATION & SETUP ====================
    private fun captureActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        val args = requireArguments()
        // Both strings are required; the non-null assertion throws while the fragment is being
        // created if either key is absent.
        challengeIcon = args.getString(CHALLENGE_ICON)!!
        challengeName = args.getString(CHALLENGE_NAME)!!
        suggestionNumber = args.getInt(SUGGESTION_NUMBER)
    }

    // ==================== VIEW BINDING ====================
    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.main_layout)
        appBarLayout = view.findViewById(R.id.app_bar_layout)
        toolbar = view.findViewById(R.id.toolbar)
        nestedScrollView = view.findViewById(R.id.nested_scroll_view)

        suggestionLayout = view.findViewById(R.id.suggestion_layout)
        iconView = view.findViewById(R.id.icon_view)
        recyclerView = view.findViewById(R.id.recyclerview)
        fab = view.findViewById(R.id.fab)
    }

    // ==================== MENU HANDLING ====================
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow returns to the previous back-stack entry; returning false for any other
            // id lets other menu handlers process it.
            android.R.id.home -> { activityContext.supportFragmentManager.popBackStack(); true }
            else -> false
        }
    }


    // ==================== UI CONFIGURATION ====================
    private fun setupWindowInsets() {
        // The insets combine system bars, display cutout and keyboard, so the bottom value grows
        // while the IME is shown.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime()
            )

            // Main layout is inset on the top, left and right sides
            val mainParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            mainParams.topMargin = systemBars.top
            // The bottom margin stays 0 so the layout extends under the bottom bar, and the bottom
            // inset is applied to the FAB and the padding below instead.
            mainParams.bottomMargin = 0
            mainParams.leftMargin = systemBars.left
            mainParams.rightMargin = systemBars.right
            mainLayout.layoutParams = mainParams

            // FAB is inset only by system insets on the bottom side
            val fabParams = fab.layoutParams as ViewGroup.MarginLayoutParams
            // For example, a 48 px bottom inset with a 32 px margin_double gives the FAB an 80 px
            // bottom margin.
            fabParams.bottomMargin = systemBars.bottom + resources.getDimension(R.dimen.margin_double).toInt()
            fab.layoutParams = fabParams

            // Suggestion layout's bottom padding includes the bottom inset
            suggestionLayout.updatePadding(
                bottom = resources.getDimensionPixelSize(R.dimen.suggestion_icon_size) + systemBars.bottom
            )

            // Returning CONSUMED stops these insets from being passed on to child views, so they
            // are applied only here.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        val actionBar = (activityContext as AppCompatActivity).supportActionBar
        actionBar?.apply {
            setTitle(challengeName)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun setAppBarLiftTarget() {
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    private fun setupMenuProvider() {
        // Because the provider is tied to viewLifecycleOwner at RESUMED, it handles items only
        // while this fragment is resumed and is removed when its view is destroyed.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            }

            override fun onPrepareMenu(menu: Menu) {
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun setIconText() {
        iconView.text = challengeIcon
    }

    private fun setupViews() {
        setupRecyclerView()
        setupFab()
    }

    private fun setupRecyclerView() {
        // Builds the steps from the suggestion number in the arguments; this same adapter instance
        // later supplies the step arrays to the editor.
        adapter = SuggestionStepAdapter(activityContext, suggestionNumber)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activityContext)
    }

    private fun setupFab() {
        fab.setOnClickListener { openChallengeEditor() }
    }

    // ==================== NAVIGATION ====================
    private fun openChallengeEditor() {
        AnalyticsLogger.logAction(activityContext, SUGGESTION_USING)

        // Pops the back stack twice before launching the challenge editor fragment
        activityContext.supportFragmentManager.popBackStack()
        // popBackStack only enqueues work, so both pops and the commit below run in order. The
        // first pop reverses the transaction that showed this fragment and the second pops the
        // entry beneath it, so pressing back from the editor skips both.
        activityContext.supportFragmentManager.popBackStack()

        val challengeEditFragment = ChallengeEditFragment()
        challengeEditFragment.setArguments(
            bundleOf(
                MODE to MODE_SUGGESTIONS,
                CHALLENGE_ICON to challengeIcon,
                CHALLENGE_NAME to challengeName,
                STEP_NAMES to adapter.stepNames,
                STEP_ICONS to adapter.stepIcons,
                STEP_DURATIONS to adapter.stepDurations
            )
        )

        activityContext.supportFragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, challengeEditFragment, CHALLENGE_EDIT_FRAGMENT_TAG)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val MODE = "MODE"
        private const val MODE_SUGGESTIONS = 3
        /**
         * These keys must match those SuggestionAdapter writes and ChallengeEditFragment reads.
         */
        private const val CHALLENGE_ICON = "CHALLENGE_ICON"
        private const val CHALLENGE_NAME = "CHALLENGE_NAME"
        private const val SUGGESTION_NUMBER = "SUGGESTION_NUMBER"
        private const val STEP_NAMES = "STEP_NAMES"
        private const val STEP_ICONS = "STEP_ICONS"
        private const val STEP_DURATIONS = "STEP_DURATIONS"
        /**
         * This is the action name sent to AnalyticsLogger when the floating button opens the
         * editor.
         */
        private const val SUGGESTION_USING = "suggestion_use"
        private const val CHALLENGE_EDIT_FRAGMENT_TAG = "ChallengeEditFragment"
    }

}
