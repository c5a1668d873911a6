/*
 * Edits a single challenge step. The step arrives in the fragment arguments; the user can pick an
 * emoji icon, type a name and choose a duration in a picker sheet, and on save the edited Step
 * goes to the host activity before the back stack is popped. onCreate reads the arguments and
 * builds stepObject before onViewCreated binds the views and fills them from it. Duration and
 * delete results come back through fragment-result listeners keyed by request strings. The host
 * activity is cast to StepUpdateListener and StepDeleteListener, and a stepOrder of 0 selects the
 * create title and hides the delete item.
 */
package app.alrofen.challenge

import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import app.analytics.DurationPickerSheet
import app.analytics.formatDuration
import app.analytics.getThemedDrawable
import app.analytics.resolveThemeColor
import app.analytics.tintMenuIcon
import app.alrofen.R
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar

class StepEditFragment : Fragment() {

    /**
     * Set in onCreate and used throughout for the window, the support fragment manager, theme
     * lookups and the listener casts.
     */
    private lateinit var activityContext: FragmentActivity
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var stepEditLayout: View
    /**
     * Working copy of the edits. Icon and seconds are written as soon as they are picked, but name
     * is written only when validateName succeeds.
     */
    private lateinit var stepObject: Step
    private lateinit var iconCard: View
    private lateinit var iconView: TextView
    private lateinit var emojiPickerView: EmojiPickerView
    private lateinit var nameCard: View
    private lateinit var nameEditText: EditText
    private lateinit var nameTextWatcher: TextWatcher
    private lateinit var nameErrorView: TextView
    private lateinit var durationCard: View
    private lateinit var durationLabel: TextView
    private lateinit var durationView: TextView
    private lateinit var fab: View

    /**
     * Copies of the arguments. They keep these defaults (0 or null) when no arguments bundle is
     * given.
     */
    private var stepId = 0L
    private var stepChallengeId = 0L
    private var stepName: String? = null
    private var stepIcon: String? = null
    private var stepSeconds = 0
    private var stepOrder = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters here: initStepObject copies the fields filled by readArguments and needs
        // activityContext from initActivity for the input method service.
        readArguments(arguments)
        initActivity()
        initStepObject(savedInstanceState)
        registerResultListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_step_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        applyInsets()
        setupToolbar()
        setupMenu()
        setupListeners()
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Reassigned on every resume so the app bar lifts when the nested scroll view is scrolled.
        appBarLayout.liftOnScrollTargetViewId = nestedScrollView.id
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // stepObject.name changes only on successful validation, so this key holds the passed or
        // last validated name, not text typed since then.
        outState.putString("name", stepObject.name)
        outState.putString("icon", stepObject.icon)
        outState.putInt("duration", stepObject.seconds)
    }

    override fun onStart() {
        super.onStart()
        attachNameWatcher()
        // Re-applied on each start so the keyboard stays hidden on return, undoing the mode set by
        // showKeyboard.
        configureWindow()
    }

    /**
     * Watcher removal pairs with attachNameWatcher in onStart, so the watcher is registered once per
     * onStart/onStop cycle and not stacked on repeat.
     */
    override fun onStop() {
        // The keyboard and focus are cleared before the watcher is removed and before super runs,
        // while the views are still attached.
        hideKeyboard()
        clearNameFocus()
        removeNameWatcher()
        super.onStop()
    }

    // Reads the step passed in the fragment arguments.
    private fun readArguments(args: Bundle?) {
        if (args == null) return
        stepId = args.getLong("STEP_ID")
        stepChallengeId = args.getLong("STEP_CHALLENGE_ID")
        stepName = args.getString("STEP_NAME")
        stepIcon = args.getString("STEP_ICON")
        stepSeconds = args.getInt("STEP_SECONDS")
        stepOrder = args.getInt("STEP_ORDER")
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.step_edit_main_layout)
        appBarLayout = view.findViewById(R.id.edit_steps_app_bar_layout)
        toolbar = view.findViewById(R.id.step_edit_toolbar)
        nestedScrollView = view.findViewById(R.id.step_edit_nested_sv)
        stepEditLayout = view.findViewById(R.id.step_edit_linear)
        iconCard = view.findViewById(R.id.step_edit_icon_card)
        iconView = view.findViewById(R.id.step_edit_icon)
        emojiPickerView = view.findViewById(R.id.step_edit_epv)
        nameCard = view.findViewById(R.id.step_edit_name_card)
        nameEditText = view.findViewById(R.id.step_edit_name_et)
        nameErrorView = view.findViewById(R.id.step_edit_name_error_tv)
        durationCard = view.findViewById(R.id.step_edit_duration_card)
        durationLabel = view.findViewById(R.id.step_edit_duration_label)
        durationView = view.findViewById(R.id.step_edit_duration)
        fab = view.findViewById(R.id.step_edit_fab)
    }

    private fun applyInsets() {
        // System bars, display cutout and keyboard are combined into one inset. Top, left and
        // right become margins of the root, while the bottom inset goes into the FAB margin and
        // the content padding. For example, a bottom inset of 120px with a fab_margin of 48px
        // gives the FAB a bottomMargin of 168px.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime(),
            )
            val extraBottom = insets.bottom
            val contentBottomPadding = resources.getDimensionPixelSize(R.dimen.content_default_padding)
            (mainLayout.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = insets.top
                // Zero because the bottom inset is handled by the FAB margin and the scroll
                // content padding, not by the root.
                bottomMargin = 0
                leftMargin = insets.left
                rightMargin = insets.right
            }.also { mainLayout.layoutParams = it }
            (fab.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = resources.getDimension(R.dimen.fab_margin).toInt() + extraBottom
            }.also { fab.layoutParams = it }
            stepEditLayout.setPadding(
                stepEditLayout.paddingLeft,
                stepEditLayout.paddingTop,
                stepEditLayout.paddingRight,
                contentBottomPadding + extraBottom,
            )
            // Consumed so child views do not apply the same insets a second time.
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Id, challenge id and order always come from the values read by readArguments. Name, icon and
     * duration come from the saved bundle when there is one, so edits survive recreation;
     * otherwise they start from the passed step.
     */
    private fun initStepObject(savedInstanceState: Bundle?) {
        inputMethodManager = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        stepObject = Step()
        stepObject.id = stepId
        stepObject.challengeId = stepChallengeId
        stepObject.order = stepOrder
        if (savedInstanceState == null) {
            stepObject.name = stepName
            stepObject.icon = stepIcon
            stepObject.seconds = stepSeconds
        } else {
            stepObject.name = savedInstanceState.getString("name")
            stepObject.icon = savedInstanceState.getString("icon")
            stepObject.seconds = savedInstanceState.getInt("duration")
        }
    }

    private fun registerResultListeners() {
        // Using this as lifecycle owner delivers results only while the fragment is at least
        // started. The delete key is the same string passed to StepDeleteDialog.newInstance in
        // showDeleteDialog.
        parentFragmentManager.setFragmentResultListener("DurationPickerSheet", this) { _, result ->
            handleDurationResult(result)
        }
        parentFragmentManager.setFragmentResultListener("DeleteStepDialog1", this) { _, result ->
            handleDeleteResult(result)
        }
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // With no support action bar, the title and close icon are simply not set.
        val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
        actionBar.setTitle(
            if (stepOrder == 0) R.string.lb_create_step_title
            else R.string.lb_edit_step_title,
        )
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(activityContext.getThemedDrawable(R.drawable.ic_close))
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun setupMenu() {
        // Tied to viewLifecycleOwner at RESUMED, so the provider is added while the view is
        // resumed and removed with the view, and a recreated view does not stack a second menu.
        activityContext.addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.step_edit_menu, menu)
                }

                override fun onPrepareMenu(menu: Menu) {
                    prepareMenu(menu)
                    menu.tintMenuIcon(
                        R.id.menu_step_edit_delete,
                        activityContext.resolveThemeColor(com.google.android.material.R.attr.colorOnSurface),
                    )
                }

                override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                    return handleMenuItem(menuItem)
                }
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED,
        )
    }

    private fun setupListeners() {
        setupIconPicker()
        setupNameField()
        setupDurationCard()
        setupFab()
    }

    private fun setupViews() {
        showName()
        showIcon()
        updateDuration()
    }

    private fun handleDeleteResult(result: Bundle) {
        (activityContext as StepDeleteListener).onStepDeleted(result.getInt("STEP_ORDER", 0))
        activityContext.supportFragmentManager.popBackStack()
    }

    private fun handleDurationResult(result: Bundle) {
        // A missing SECONDS value gives 0, which updateDuration shows as unspecified.
        stepObject.seconds = result.getInt("SECONDS", 0)
        updateDuration()
    }

    private fun setupIconPicker() {
        iconCard.setOnClickListener {
            // The keyboard and focus are dropped first so the keyboard does not cover the picker.
            hideKeyboard()
            clearNameFocus()
            emojiPickerView.visibility = View.VISIBLE
        }
        emojiPickerView.setOnEmojiPickedListener { emojiViewItem ->
            emojiPickerView.visibility = View.GONE
            // The icon is stored at once, so it survives recreation through onSaveInstanceState
            // even before saving.
            stepObject.icon = emojiViewItem.emoji
            showIcon()
        }
    }

    private fun setupNameField() {
        // Lets long names wrap over several lines.
        nameEditText.isSingleLine = false
        nameCard.setOnClickListener {
            nameEditText.requestFocus()
            showKeyboard()
        }
        // Any edit hides a shown validation error. The watcher only fires between onStart and
        // onStop, where it is attached and removed.
        nameTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                showNameError(null)
            }
        }
    }

    private fun setupDurationCard() {
        // Joins the two strings as "label (format)", for example "Duration (hh:mm)" if those are
        // the resource values.
        durationLabel.text = "${this.getString(R.string.lb_session_duration)} (${this.getString(R.string.lb_hh_mm)})"
        durationCard.setOnClickListener {
            hideKeyboard()
            clearNameFocus()
            showDurationPicker()
        }
    }

    private fun setupFab() {
        fab.setOnClickListener { onSave() }
    }

    private fun showName() {
        // A null name leaves the field untouched rather than setting it to null.
        if (stepObject.name == null) return
        nameEditText.setText(stepObject.name)
    }

    private fun showNameError(text: String?) {
        if (text == null) {
            nameErrorView.visibility = View.GONE
        } else {
            nameErrorView.text = text
            nameErrorView.visibility = View.VISIBLE
        }
    }

    private fun showIcon() {
        iconView.text = stepObject.icon
    }

    private fun updateDuration() {
        // Zero seconds means no duration was chosen.
        if (stepObject.seconds == 0) {
            durationView.setText(R.string.lb_duration_unspecified)
        } else {
            durationView.text = activityContext.formatDuration(stepObject.seconds)
        }
    }

    private fun showDurationPicker() {
        // Opens with the current seconds preselected. The chosen value comes back through the
        // "DurationPickerSheet" result listener registered in onCreate.
        DurationPickerSheet.newInstance(
            stepObject.seconds,
            0,
            23,
            0,
            59,
        ).show(activityContext.supportFragmentManager, null)
    }

    private fun showDeleteDialog() {
        hideKeyboard()
        // The dialog receives the step's order and the request key that handleDeleteResult listens
        // for.
        StepDeleteDialog.newInstance(stepOrder, "DeleteStepDialog1").show(activityContext.supportFragmentManager, null)
    }

    private fun onSave() {
        // Nothing is sent to the host unless the name passes validation.
        if (!validateName()) return
        saveStep()
    }

    private fun validateName(): Boolean {
        // Whitespace-only input is rejected: "   " trims to "" and shows the empty-name error.
        if (nameEditText.text.toString().trim() == "") {
            showNameError(getString(R.string.err_empty_name))
            nameEditText.requestFocus()
            showKeyboard()
            return false
        }
        // The trimmed text is stored, so "  Warm up " is saved as "Warm up".
        stepObject.name = nameEditText.text.toString().trim()
        showNameError(null)
        return true
    }

    private fun saveStep() {
        hideKeyboard()
        // If the host activity does not implement StepUpdateListener, this cast throws
        // ClassCastException.
        val listener = activityContext as StepUpdateListener
        listener.onStepUpdated(stepObject)
        activityContext.supportFragmentManager.popBackStack()
    }

    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(nameEditText.windowToken, 0)
    }

    private fun showKeyboard() {
        // This replaces the ALWAYS_HIDDEN mode set in configureWindow, so the keyboard can appear,
        // and keeps pan so the field stays visible.
        activityContext.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        inputMethodManager.showSoftInput(nameEditText, 0)
    }

    private fun clearNameFocus() {
        // This clears whichever view in the activity holds focus, not just the name field.
        activityContext.currentFocus?.clearFocus()
    }

    private fun configureWindow() {
        activityContext.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
        )
    }

    private fun attachNameWatcher() {
        nameEditText.addTextChangedListener(nameTextWatcher)
    }

    private fun removeNameWatcher() {
        nameEditText.removeTextChangedListener(nameTextWatcher)
    }

    private fun prepareMenu(menu: Menu) {
        // A step with order 0 cannot be deleted from the menu. The item's title is shown in upper
        // case.
        menu.findItem(R.id.menu_step_edit_delete)?.isVisible = stepOrder != 0
        menu.findItem(R.id.menu_step_edit_delete)?.title = getString(R.string.lb_remove).uppercase()
    }

    private fun handleMenuItem(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            // The close icon leaves without saving, so unsaved edits are discarded.
            android.R.id.home -> {
                activityContext.supportFragmentManager.popBackStack()
                true
            }
            R.id.menu_step_edit_delete -> {
                showDeleteDialog()
                true
            }
            else -> false
        }
    }

    /**
     * The host activity must implement this. saveStep passes it the whole edited Step.
     */
    interface StepUpdateListener {
        fun onStepUpdated(step: Step)
    }

    /**
     * The host activity must implement this. It receives the order carried in the delete dialog's
     * result.
     */
    interface StepDeleteListener {
        fun onStepDeleted(order: Int)
    }
}
