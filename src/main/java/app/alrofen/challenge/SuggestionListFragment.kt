/*
 * Shows a scrolling list of suggestions inside the host activity, with its own toolbar installed
 * as the activity's support action bar. The activity is captured in onCreate. Views are bound in
 * onViewCreated before the insets, toolbar, menu and list setups, which all read those lateinit
 * views. Pressing the toolbar's up arrow pops the activity's fragment back stack. onStart later
 * links the app bar's lift-on-scroll to the list.
 */
package app.alrofen.challenge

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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

class SuggestionListFragment : Fragment() {

    /**
     * Assigned in onCreate, so it is ready before onViewCreated runs any setup that reads it.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private var actionBar: ActionBar? = null

    private fun initActivityContext() {
        this.activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        this.mainLayout = view.findViewById(R.id.main_layout)
        this.appBarLayout = view.findViewById(R.id.app_bar_layout)
        this.toolbar = view.findViewById(R.id.toolbar)
        this.recyclerView = view.findViewById(R.id.suggestion_recyclerview)
    }

    /**
     * Only the up item is consumed; any other item returns false so other menu providers can
     * handle it.
     */
    private fun handleHomeItem(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            activityContext.supportFragmentManager.popBackStack()
            true
        }

        else -> false
    }

    private fun setupInsets() {
        // Keep the layout clear of system bars, cutouts and the keyboard; the list gets the bottom inset as padding
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
                        or WindowInsetsCompat.Type.ime()
            )

            // The cast throws if the parent gives mainLayout layout params without margins. The
            // bottom margin stays zero so the layout reaches the bottom edge; the list's padding
            // carries that inset instead.
            val mlp = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            mlp.topMargin = insets.top
            mlp.bottomMargin = 0
            mlp.leftMargin = insets.left
            mlp.rightMargin = insets.right
            mainLayout.layoutParams = mlp

            // For example, if text_size_huge resolves to 48px and the bottom inset is 120px, the
            // list gets 168px of bottom padding.
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop,
                recyclerView.paddingRight,
                resources.getDimensionPixelSize(R.dimen.text_size_huge) + insets.bottom
            )

            // Returning CONSUMED stops these insets from being dispatched to mainLayout's
            // children.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // If no action bar results, this returns early and actionBar stays null.
        val actionbar = (activityContext as AppCompatActivity).supportActionBar ?: return
        this.actionBar = actionbar
        actionbar.apply {
            setTitle(R.string.suggestion_title)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    private fun setupMenuProvider() {
        // Bound to viewLifecycleOwner at RESUMED, so the provider is active only while the view is
        // resumed and is removed when the view is destroyed.
        activityContext.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}

                override fun onPrepareMenu(menu: Menu) {}

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return handleHomeItem(menuItem)
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )
    }

    private fun setupRecyclerView() {
        recyclerView.adapter = SuggestionAdapter(activityContext)
        // Declares that adapter content changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activityContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActivityContext()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_challenge_page_list, container, false)

    override fun onStart() {
        super.onStart()
        // Runs after onViewCreated, so both lateinit views are already bound here.
        appBarLayout.liftOnScrollTargetViewId = recyclerView.id
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run first, since every following setup reads the bound views.
        bindViews(view)
        setupInsets()
        setupToolbar()
        setupMenuProvider()
        setupRecyclerView()
    }
}
