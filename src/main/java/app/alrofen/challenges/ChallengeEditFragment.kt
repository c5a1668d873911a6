/*
 * Lets the user create or edit a challenge: its name, emoji icon, weekday reminder flags, reminder
 * time and an ordered list of steps. Work starts in one of three modes from the "MODE" argument:
 * an empty challenge, a stored one loaded through ChallengeLoadTask and then StepLoadTask, or one
 * prefilled from suggestion arrays. Each piece of state is kept twice, as a live value
 * (challengeObject, steps) and a baseline (originalChallengeObject, savedSteps), and the pair is
 * compared to decide whether leaving needs the ChallengeEditExitDialog. onCreate reads arguments
 * and, before any view exists, either creates or reads back a ChallengeEditRetentionFragment that
 * carries these objects across recreation. onViewCreated then binds views and either refreshes
 * them from that state or initialises it for the mode. Saving checks the name, in most cases runs
 * a uniqueness check answered through onNameValidated, then starts an update or create task and
 * pops the back stack.
 */
package app.alrofen.challenges

import app.analytics.DialogHelper
import app.analytics.TimeFormatter
import app.analytics.canPostNotifications
import app.analytics.getCurrentLocale
import app.analytics.getShortWeekdayNames
import app.analytics.getThemedDrawable
import app.analytics.isFragmentUnavailable
import app.analytics.parseIntSafe
import app.analytics.resolveThemeColor
import app.analytics.tintMenuIcon
import android.Manifest
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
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
import android.content.SharedPreferences
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.emoji2.emojipicker.EmojiPickerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alrofen.R
import app.alrofen.challenge.Challenge
import app.alrofen.challenge.ChallengeCreateTask
import app.alrofen.challenge.ChallengeDeleteTask
import app.alrofen.challenge.ChallengeEditExitDialog
import app.alrofen.challenge.ChallengeNameCheckTask
import app.alrofen.challenge.Step
import app.alrofen.challenge.ChallengeUpdateTask
import app.alrofen.challenge.StepAdapter
import app.alrofen.challenge.StepEditFragment
import app.alrofen.challenge.ChallengeEditRetentionFragment
import app.alrofen.challenge.StepTouchCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.util.Locale

/**
 * Implementing both loader listener interfaces lets the load tasks started here hand their results
 * straight back through onChallenge and onSteps.
 */
class ChallengeEditFragment : Fragment(), ChallengeLoadTask.ChallengeListener, StepLoadTask.StepsListener {

    /**
     * Holds one of the MODE_ constants once readArguments has run; with any other value
     * readArguments changes no fields and restoreState initialises nothing.
     */
    private var mode = 0
    /**
     * Zero in create and suggestion modes; the same value is passed on to StepLoadTask, to new
     * steps in openAddStepEditor and to the delete dialog.
     */
    private var challengeId: Long = 0
    private var challengeName: String? = null
    private var challengeIcon: String? = null
    /**
     * Parallel arrays read only in suggestion mode; element i of each describes the step that gets
     * order i + 1.
     */
    private var stepNames: Array<String>? = null
    private var stepIcons: Array<String>? = null
    private var stepDurations: IntArray? = null
    /**
     * Baseline for step comparison: a separate list that holds the same Step objects as steps did
     * when loaded. Adding, removing or replacing entries in steps therefore shows up as a
     * difference in hasStepsChanged.
     */
    private var savedSteps: ArrayList<Step>? = null
    private var steps: ArrayList<Step>? = null
    /**
     * Set in onDestroyView, so when the view comes back from the back stack without onCreate
     * running again, restoreState refreshes from the objects already in memory instead of
     * reinitialising them.
     */
    private var viewRecreated = false
    private lateinit var activityContext: FragmentActivity
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var locale: Locale
    private lateinit var nameTextWatcher: TextWatcher
    private lateinit var weekDayNames: Array<String>
    private lateinit var stepAdapter: StepAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var retentionFragment: ChallengeEditRetentionFragment
    /**
     * Baseline copy made at load or initialisation time; it is never edited afterwards and is only
     * read by the comparisons in hasUnsavedChanges and commitChanges.
     */
    private lateinit var originalChallengeObject: Challenge
    /**
     * The challenge being edited. It stays uninitialised in edit mode until onChallenge runs,
     * which is why onSaveInstanceState and hasUnsavedChanges check isInitialized first.
     */
    private lateinit var challengeObject: Challenge
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var challengeEditLayout: View
    private lateinit var iconCard: View
    private lateinit var iconView: TextView
    private lateinit var emojiPickerView: EmojiPickerView
    private lateinit var nameCard: View
    private lateinit var nameEditText: EditText
    private lateinit var nameErrorView: TextView
    private lateinit var reminderDaysCard: View
    private lateinit var reminderDaysView: TextView
    private lateinit var reminderTimeCard: View
    private lateinit var reminderTimeView: TextView
    private lateinit var stepsHeaderView: TextView
    private lateinit var addStepView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var fab: View

    /**
     * The WEEK_START_ values are the integers stored under "PREF_WEEK_START" and the MODE_ values
     * are those read from the "MODE" argument.
     */
    companion object {
        const val WEEK_START_SATURDAY = 0
        const val WEEK_START_SUNDAY = 1
        const val WEEK_START_MONDAY = 2
        const val MODE_CREATE = 1
        const val MODE_EDIT = 2
        const val MODE_SUGGESTION = 3
    }

    /**
     * Passing null hides the error line; any other message is shown as it is.
     */
    private fun showNameError(message: String?) {
        if (message == null) {
            nameErrorView.visibility = View.GONE
            return
        }

        nameErrorView.text = message
        nameErrorView.visibility = View.VISIBLE
    }

    /**
     * Only MODE_SUGGESTION reads template fields; the other modes clear them so no stale values remain.
     */
    private fun readArguments() {
        // requireArguments throws if the fragment was created without arguments, so every caller
        // must supply at least "MODE".
        val args = requireArguments()
        mode = args.getInt("MODE")
        when (mode) {
            MODE_EDIT -> {
                challengeId = args.getLong("CHALLENGE_ID")
                challengeName = null
                challengeIcon = null
                stepNames = null
                stepIcons = null
                stepDurations = null
            }
            MODE_SUGGESTION -> {
                challengeId = 0
                challengeName = args.getString("CHALLENGE_NAME")
                challengeIcon = args.getString("CHALLENGE_ICON")
                // initSuggestedChallenge indexes STEP_ICONS and STEP_DURATIONS by the position in
                // STEP_NAMES, so both arrays must be at least as long.
                stepNames = args.getStringArray("STEP_NAMES")
                stepIcons = args.getStringArray("STEP_ICONS")
                stepDurations = args.getIntArray("STEP_DURATIONS")
            }
            MODE_CREATE -> {
                challengeId = 0
                challengeName = null
                challengeIcon = null
                stepNames = null
                stepIcons = null
                stepDurations = null
            }
        }
    }

    /**
     * Must run before initState and the later setup methods, which all reach the activity through
     * activityContext.
     */
    private fun captureActivity() {
        activityContext = requireActivity()
    }

    /**
     * The adapter and touch helper are created once per fragment instance, not per view, so they
     * outlive view recreation and are only reattached to the new RecyclerView in setupStepList.
     */
    private fun initState(savedInstanceState: Bundle?) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        inputMethodManager = activityContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        locale = activityContext.getCurrentLocale()
        weekDayNames = activityContext.getShortWeekdayNames()
        stepAdapter = StepAdapter(activityContext)
        itemTouchHelper = ItemTouchHelper(StepTouchCallback(stepAdapter))

        // A null bundle means a first start, which gets a fresh retention fragment. Otherwise the
        // edited objects are taken back from the retained one.
        if (savedInstanceState == null) {
            createRetentionFragment()
        } else {
            restoreRetentionFragment()
        }
    }

    /**
     * Listeners are keyed by request key and tied to this fragment's lifecycle. The delete-step
     * result carries the order of the step to remove under "STEP_ORDER", and any result under the
     * exit-dialog key closes the editor without saving.
     */
    private fun registerResultListeners() {
        parentFragmentManager.setFragmentResultListener("ReminderDaysDialog", this) { _, bundle ->
            applyReminderDaysResult(bundle)
        }

        parentFragmentManager.setFragmentResultListener("DeleteStepDialog2", this) { _, bundle ->
            deleteStepFromResult(bundle)
        }

        parentFragmentManager.setFragmentResultListener("ChallengeEditExitDialog", this) { _, _ ->
            closeEditor()
        }

        // The permission launcher is registered here in onCreate because registerForActivityResult
        // must be called before the fragment is started.
        notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                handleNotificationPermission(granted)
            }
    }

    /**
     * The callback is always enabled and bound to this fragment's lifecycle, so while the editor
     * is active, back goes through the same unsaved-change check as the toolbar's up button.
     */
    private fun registerBackCallback() {
        activityContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackRequested()
            }
        })
    }

    /**
     * Order matters: mode and challengeId are needed by initState's retention handling, and
     * activityContext must be captured before anything uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readArguments()
        captureActivity()
        initState(savedInstanceState)
        registerResultListeners()
        registerBackCallback()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.challenge_edit, container, false)

    /**
     * bindViews has to come first because every later step touches the lateinit views.
     * restoreState runs last because it writes challenge data into those views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupInsets()
        setupToolbar()
        setupMenu()
        setupViews()
        restoreState(savedInstanceState)
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.challengeEditRoot)
        appBarLayout = view.findViewById(R.id.challengeEditAppBarLayout)
        toolbar = view.findViewById(R.id.challengeEditToolbar)
        nestedScrollView = view.findViewById(R.id.challengeEditNestedScrollView)
        challengeEditLayout = view.findViewById(R.id.challengeEditLayout)
        iconCard = view.findViewById(R.id.iconCard)
        iconView = view.findViewById(R.id.iconView)
        emojiPickerView = view.findViewById(R.id.emojiPickerView)
        nameCard = view.findViewById(R.id.nameCard)
        nameEditText = view.findViewById(R.id.nameEditText)
        nameErrorView = view.findViewById(R.id.nameErrorView)
        reminderDaysCard = view.findViewById(R.id.reminderDaysCard)
        reminderDaysView = view.findViewById(R.id.reminderDaysView)
        reminderTimeCard = view.findViewById(R.id.reminderTimeCard)
        reminderTimeView = view.findViewById(R.id.reminderTimeView)
        stepsHeaderView = view.findViewById(R.id.challengeEditStepsHeader)
        addStepView = view.findViewById(R.id.addStepView)
        recyclerView = view.findViewById(R.id.recyclerView)
        fab = view.findViewById(R.id.saveBtn)
    }

    /**
     * The root takes the top and side insets as margins but no bottom margin. The bottom inset,
     * including the keyboard height from ime(), is added to the FAB margin and to the content's
     * bottom padding instead, so the content can scroll beneath the navigation bar. For example, a
     * card_margin of 16 px and a 48 px bottom inset give 64 px of bottom padding. Returning
     * CONSUMED stops child views from applying the same insets again.
     */
    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, insets ->
            val systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            or WindowInsetsCompat.Type.displayCutout()
                            or WindowInsetsCompat.Type.ime()
            )
            mainLayout.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = systemInsets.top
                bottomMargin = 0
                leftMargin = systemInsets.left
                rightMargin = systemInsets.right
            }
            fab.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = resources.getDimension(R.dimen.challenge_edit_fab_margin).toInt() +
                        systemInsets.bottom
            }
            val contentBottomPadding = resources.getDimensionPixelSize(R.dimen.card_margin) +
                    systemInsets.bottom
            challengeEditLayout.updatePadding(bottom = contentBottomPadding)
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * If the activity reports no support action bar after setSupportActionBar, the title and up
     * arrow are left unset. Edit mode shows the generic challenge title and the other modes show
     * the new-challenge title.
     */
    private fun setupToolbar() {
        val activity = activityContext as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        val actionBar = activity.supportActionBar ?: return
        actionBar.setTitle(
                if (mode == MODE_EDIT) {
                    R.string.challenge
                } else {
                    R.string.ChallengeNew
                }
        )
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(activity.getThemedDrawable(R.drawable.back_icon))
        actionBar.setDisplayShowHomeEnabled(true)
    }

    /**
     * Bound to the view lifecycle at RESUMED, so the menu is added while the view is resumed and
     * removed when it goes away, and recreated views do not stack up duplicate providers.
     */
    private fun setupMenu() {
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.challenge_edit, menu)
            }

            override fun onPrepareMenu(menu: Menu) {
                updateMenuItems(menu)
                tintMenuIcons(menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return onMenuSelected(menuItem)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * The delete action only applies to a stored challenge, so it is visible only in edit mode.
     * Its title is upper-cased with Locale.ROOT, which gives the same casing on every device
     * locale.
     */
    private fun updateMenuItems(menu: Menu) {
        menu.findItem(R.id.deleteButton)?.let { item ->
            item.isVisible = mode == MODE_EDIT
        }
        menu.findItem(R.id.deleteButton)?.let { item ->
            item.title = getString(R.string.but_ChallengeDelete2)
                    .uppercase(Locale.ROOT)
        }
    }

    private fun tintMenuIcons(menu: Menu) {
        val tintColor = activityContext.resolveThemeColor(R.attr.toolbarForegroundColor)
        menu.tintMenuIcon(R.id.deleteButton, tintColor)
    }

    /**
     * The toolbar up arrow takes the same path as the back button, including the unsaved-change
     * prompt; unknown items return false so other handlers can take them.
     */
    private fun onMenuSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> exitEditor()
            R.id.deleteButton -> openDeleteDialog()
            else -> return false
        }
        return true
    }

    private fun setupViews() {
        setupIconPicker()
        setupNameField()
        setupReminderDaysCard()
        setupReminderTimeCard()
        updateStepsHeader()
        setupStepList()
        setupAddStepButton()
        setupFab()
    }

    /**
     * Three cases. After a view recreation, or after restoreRetentionFragment has filled the
     * objects from a saved state, the views are only refreshed; both refreshes expect
     * challengeObject to be set already. Only a first creation initialises data for the mode, and
     * edit mode does so asynchronously through loadChallenge.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        when {
            viewRecreated -> {
                viewRecreated = false
                refreshAllFields()
                notifyStepsChanged()
            }
            savedInstanceState != null -> {
                refreshAllFields()
                notifyStepsChanged()
            }
            else -> when (mode) {
                MODE_CREATE -> initEmptyChallenge()
                MODE_EDIT -> loadChallenge()
                MODE_SUGGESTION -> initSuggestedChallenge()
            }
        }
    }

    /**
     * Unlike the name, a picked icon is written into challengeObject at once, so hasUnsavedChanges
     * sees it without a save.
     */
    private fun setupIconPicker() {
        iconCard.setOnClickListener {
            hideKeyboard()
            clearNameFocus()
            emojiPickerView.visibility = View.VISIBLE
        }
        emojiPickerView.setOnEmojiPickedListener { emoji ->
            emojiPickerView.visibility = View.GONE
            challengeObject.icon = emoji.emoji
            refreshIconView()
        }
    }

    /**
     * The watcher is only built here. It is attached in onResume and removed in onPause, so
     * setText calls made in onViewCreated happen while it is detached; once attached, any edit
     * hides a stale name error.
     */
    private fun setupNameField() {
        nameEditText.setSingleLine(false)
        nameCard.setOnClickListener {
            nameEditText.requestFocus()
            showKeyboardForName()
        }
        nameTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                showNameError(null)
            }
        }
    }

    /**
     * Opening the day picker goes through the notification-permission check first, because
     * reminders are useless without it.
     */
    private fun setupReminderDaysCard() {
        reminderDaysCard.setOnClickListener {
            hideKeyboard()
            clearNameFocus()
            requestNotifications()
        }
    }

    private fun setupReminderTimeCard() {
        reminderTimeCard.setOnClickListener {
            hideKeyboard()
            clearNameFocus()
            showTimePicker()
        }
    }

    /**
     * The header combines two string resources into the form "header (quantity)".
     */
    private fun updateStepsHeader() {
        stepsHeaderView.text = getString(R.string.StepHeader) +
                " (" + getString(R.string.units_quantity) + ")"
    }

    private fun setupAddStepButton() {
        addStepView.setOnClickListener {
            openAddStepEditor()
        }
    }

    private fun setupFab() {
        fab.setOnClickListener {
            onSaveClicked()
        }
    }

    /**
     * Sets the app bar to lift when the scroll view scrolls. If a time picker is still showing
     * under the "TimePicker" tag, for example after recreation, its OK handler is attached again
     * so a confirmed time still reaches challengeObject.
     */
    override fun onStart() {
        super.onStart()
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
        reattachTimePicker()
    }

    override fun onResume() {
        super.onResume()
        addNameTextWatcher()
        configureKeyboardForEdit()
    }

    /**
     * Hiding the keyboard and clearing focus before detaching the watcher leaves no keyboard or
     * focused field behind when another screen, such as StepEditFragment, replaces this one.
     */
    override fun onPause() {
        hideKeyboard()
        clearNameFocus()
        removeNameWatcher()
        super.onPause()
    }

    /**
     * The flag tells the next onViewCreated that the fields in this instance are still valid and
     * should be redisplayed, not rebuilt.
     */
    override fun onDestroyView() {
        viewRecreated = true
        super.onDestroyView()
    }

    /**
     * The steps lists are handed over even when still null, because the retention fragment expects
     * both lists in every case.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Hands the live objects to the retention fragment instead of bundling them;
        // restoreRetentionFragment reads them back with the same pairing (challenge is current,
        // originalChallenge is baseline). Before the challenge has loaded there is none to hand on.
        if (::challengeObject.isInitialized) {
            retentionFragment.challenge = challengeObject
            retentionFragment.originalChallenge = originalChallengeObject
        }
        retentionFragment.steps = steps
        retentionFragment.savedSteps = savedSteps
    }

    /**
     * A null result is ignored, which leaves challengeObject unset and the fields blank. Otherwise
     * the loaded object becomes the live copy and a copy() of it becomes the baseline. Steps are
     * only requested once the challenge exists.
     */
    override fun onChallenge(challenge: Challenge?) {
        if (isFragmentUnavailable(this)) return
        if (challenge == null) return

        challengeObject = challenge
        originalChallengeObject = challenge.copy()
        refreshAllFields()
        StepLoadTask(activityContext, challengeId, this).execute()
    }

    /**
     * The live list is the loaded one and the baseline is a new list with the same entries, so
     * they can later differ in membership while starting out equal.
     */
    override fun onSteps(loadedSteps: ArrayList<Step>) {
        if (isFragmentUnavailable(this)) return

        steps = loadedSteps
        savedSteps = ArrayList(loadedSteps)
        notifyStepsChanged()
    }

    /**
     * Builds the challenge and its steps from the suggestion arguments with ids 0 and no reminder.
     * For example, STEP_NAMES ["A", "B"] gives two steps with orders 1 and 2, taking icon and
     * duration from position 0 and 1 of the other arrays. Missing STEP_NAMES yields an empty list.
     * The baseline copies are taken right away, so an untouched suggestion counts as unchanged.
     */
    private fun initSuggestedChallenge() {
        challengeObject = Challenge().apply {
            id = 0
            name = challengeName
            icon = challengeIcon
            reminderDays = null
            reminderTime = null
        }
        originalChallengeObject = challengeObject.copy()
        steps = stepNames?.let { names ->
            names.mapIndexed { index, name ->
                Step().apply {
                    id = 0
                    challengeId = 0
                    this.name = name
                    icon = stepIcons!![index]
                    seconds = stepDurations!![index]
                    order = index + 1
                }
            }.toCollection(ArrayList())
        } ?: ArrayList()
        savedSteps = ArrayList(steps!!)
        refreshAllFields()
        notifyStepsChanged()
    }

    /**
     * A blank challenge with a default emoji and no reminder. Both step lists start empty, so with
     * nothing edited hasUnsavedChanges returns false.
     */
    private fun initEmptyChallenge() {
        challengeObject = Challenge().apply {
            id = 0
            name = null
            icon = "😀"
            reminderDays = null
            reminderTime = null
        }
        originalChallengeObject = challengeObject.copy()
        steps = ArrayList()
        savedSteps = ArrayList()
        refreshAllFields()
        notifyStepsChanged()
    }

    private fun loadChallenge() {
        ChallengeLoadTask(activityContext, challengeId, this).execute()
    }

    private fun refreshAllFields() {
        refreshNameField()
        refreshIconView()
        refreshReminderDays()
        refreshReminderTime()
    }

    /**
     * A null name leaves whatever the EditText already holds, so text typed before a view
     * recreation is not wiped out.
     */
    private fun refreshNameField() {
        val name = challengeObject.name ?: return
        nameEditText.setText(name)
    }

    private fun refreshIconView() {
        iconView.text = challengeObject.icon
    }

    // Reminder days are kept as seven '0'/'1' flags, one per weekday.
    private fun refreshReminderDays() {
        // Null means no reminder, and the time card is hidden with it. Seven '1' flags show the
        // "every day" label instead of listing all names.
        if (challengeObject.reminderDays == null) {
            reminderDaysView.setText(R.string.item_Reminder_No)
            reminderTimeCard.visibility = View.GONE
            return
        }

        reminderTimeCard.visibility = View.VISIBLE
        if (challengeObject.reminderDays == "1111111") {
            reminderDaysView.setText(R.string.item_Reminder_Everyday)
            return
        }

        reminderDaysView.text = formatWeekDaysFromStart()
    }

    /**
     * Times are stored as four digits "HHmm", so "0730" splits into hour 7 and minute 30. With no
     * time set, 00:00 is shown in the device's time format.
     */
    private fun refreshReminderTime() {
        val reminderTime = challengeObject.reminderTime
        if (reminderTime == null) {
            reminderTimeView.text = TimeFormatter.formatTime(activityContext, 0, 0)
            return
        }

        val hour = parseIntSafe(reminderTime.substring(0, 2))
        val minute = parseIntSafe(reminderTime.substring(2))
        reminderTimeView.text = TimeFormatter.formatTime(activityContext, hour, minute)
    }

    /**
     * Defaults to Monday first; unknown stored values fall back to Saturday first.
     */
    private fun formatWeekDaysFromStart(): String = when (sharedPrefs.getInt("PREF_WEEK_START", WEEK_START_MONDAY)) {
        // Any stored value other than the three known ones falls through to the Saturday-first
        // list.
        WEEK_START_SATURDAY -> formatSaturdayFirstDays()
        WEEK_START_SUNDAY -> formatSundayFirstDays()
        WEEK_START_MONDAY -> formatMondayFirstDays()
        else -> formatSaturdayFirstDays()
    }

    /**
     * Flag index 0 is Monday and index 6 Sunday, as the Monday-first order shows, so this order
     * starts at Saturday (5). With flags "1000011" it lists the names for Saturday, Sunday and
     * Monday in that order. The final setLength removes the trailing ", ", which relies on at
     * least one '1'. applyReminderDaysResult keeps that true for values set here by storing all
     * zeros as null.
     */
    private fun formatSaturdayFirstDays(): String {
        val stringBuilder = StringBuilder()
        val days = challengeObject.reminderDays!!
        for (index in intArrayOf(5, 6, 0, 1, 2, 3, 4)) {
            if (days[index] == '1') appendDay(stringBuilder, weekDayNames[index])
        }
        stringBuilder.setLength(stringBuilder.length - 2)
        return stringBuilder.toString()
    }

    /**
     * Same as the Saturday-first list but starting at Sunday (index 6); "1000011" gives Sunday,
     * Monday, Saturday.
     */
    private fun formatSundayFirstDays(): String {
        val stringBuilder = StringBuilder()
        val days = challengeObject.reminderDays!!
        for (index in intArrayOf(6, 0, 1, 2, 3, 4, 5)) {
            if (days[index] == '1') appendDay(stringBuilder, weekDayNames[index])
        }
        stringBuilder.setLength(stringBuilder.length - 2)
        return stringBuilder.toString()
    }

    /**
     * Plain index order; "1000011" gives Monday, Saturday, Sunday.
     */
    private fun formatMondayFirstDays(): String {
        val stringBuilder = StringBuilder()
        val days = challengeObject.reminderDays!!
        for (index in intArrayOf(0, 1, 2, 3, 4, 5, 6)) {
            if (days[index] == '1') appendDay(stringBuilder, weekDayNames[index])
        }
        stringBuilder.setLength(stringBuilder.length - 2)
        return stringBuilder.toString()
    }

    private fun appendDay(stringBuilder: StringBuilder, dayName: String) {
        stringBuilder.append(dayName).append(", ")
    }

    /**
     * Passes the current steps list to the adapter. Changes made through addOrReplaceStep or
     * deleteStep are not shown until this runs.
     */
    private fun notifyStepsChanged() {
        stepAdapter.setSteps(steps)
    }

    private fun onBackRequested() {
        exitEditor()
    }

    /**
     * STEP_ORDER 0 marks a new step, which matches the branch in addOrReplaceStep that assigns the
     * next free order. Because the transaction replaces the container and goes on the back stack,
     * this fragment's view is destroyed and later rebuilt through the viewRecreated path.
     */
    private fun openAddStepEditor() {
        val fragment = StepEditFragment().apply {
            arguments = bundleOf(
                    "STEP_ID" to 0L,
                    "STEP_CHALLENGE_ID" to challengeId,
                    "STEP_NAME" to null,
                    "STEP_ICON" to "😀",
                    "STEP_SECONDS" to 0,
                    "STEP_ORDER" to 0
            )
        }
        activityContext.supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.container, fragment, "StepEditFragment")
                .addToBackStack(null)
                .commit()
    }

    /**
     * The current flags, possibly null, seed the dialog; its answer is handled by the
     * "ReminderDaysDialog" result listener.
     */
    private fun showReminderDaysPicker() {
        ReminderDaysDialog.newInstance(challengeObject.reminderDays)
                .show(activityContext.supportFragmentManager, null)
    }

    /**
     * The keyboard-or-dial input mode last used is reread from preferences, and the clock type
     * follows the system 12/24-hour setting. The start time is the stored "HHmm" value, or 00:00
     * when there is none.
     */
    private fun showTimePicker() {
        val inputMode = sharedPrefs.getInt("PREF_TIME_PICKER_INPUT_MODE", 0)
        val reminderTime = challengeObject.reminderTime
        val hour = if (reminderTime == null) 0 else parseIntSafe(reminderTime.substring(0, 2))
        val minute = if (reminderTime == null) 0 else parseIntSafe(reminderTime.substring(2))
        val picker = MaterialTimePicker.Builder()
                .setTimeFormat(
                        if (DateFormat.is24HourFormat(activityContext)) TimeFormat.CLOCK_24H
                        else TimeFormat.CLOCK_12H
                )
                .setInputMode(inputMode)
                .setHour(hour)
                .setMinute(minute)
                .setPositiveButtonText(android.R.string.ok)
                .build()
        setTimePickerListener(picker)
        picker.show(activityContext.supportFragmentManager, "TimePicker")
    }

    private fun reattachTimePicker() {
        val picker = activityContext.supportFragmentManager
                .findFragmentByTag("TimePicker") as MaterialTimePicker?
                ?: return
        setTimePickerListener(picker)
    }

    /**
     * On OK the input mode is remembered for next time, and the time is written zero-padded with
     * Locale.ENGLISH so the stored digits are ASCII; picking 7:05 stores "0705".
     */
    private fun setTimePickerListener(picker: MaterialTimePicker) {
        picker.addOnPositiveButtonClickListener {
            sharedPrefs.edit { putInt("PREF_TIME_PICKER_INPUT_MODE", picker.inputMode) }
            val hour = String.format(Locale.ENGLISH, "%02d", picker.hour)
            val minute = String.format(Locale.ENGLISH, "%02d", picker.minute)
            challengeObject.reminderTime = hour + minute
            refreshReminderTime()
        }
    }

    /**
     * When notifications are already allowed the picker opens at once. Otherwise the permission
     * request runs first and handleNotificationPermission decides whether to open it or explain
     * the refusal.
     */
    private fun requestNotifications() {
        if (canPostNotifications(activityContext)) {
            showReminderDaysPicker()
            return
        }

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun handleNotificationPermission(granted: Boolean) {
        if (granted) {
            showReminderDaysPicker()
        } else {
            showNotificationRationale()
        }
    }

    private fun showNotificationRationale() {
        val dialog = DialogHelper.newInstance(
                android.R.string.dialog_alert_title,
                R.string.reminder_permission_rationale,
                R.string.bettercount_ok
        )
        dialog.show(activityContext.supportFragmentManager, null)
    }

    /**
     * A missing value is ignored. All-zero flags are stored as null, so choosing no days turns the
     * reminder off and hides the time card through refreshReminderDays.
     */
    private fun applyReminderDaysResult(bundle: Bundle) {
        val days = bundle.getString("REMINDER_DAYS") ?: return

        challengeObject.reminderDays = if (days == "0000000") null else days
        refreshReminderDays()
    }

    /**
     * Switches to pan mode before showing the keyboard so the focused name field is panned into
     * view, not resized away.
     */
    private fun showKeyboardForName() {
        activityContext.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        inputMethodManager.showSoftInput(nameEditText, 0)
    }

    /**
     * Runs on each resume so the keyboard is not raised just because the name field regains focus.
     */
    private fun configureKeyboardForEdit() {
        activityContext.window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
    }

    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(nameEditText.windowToken, 0)
    }

    private fun addNameTextWatcher() {
        nameEditText.addTextChangedListener(nameTextWatcher)
    }

    private fun removeNameWatcher() {
        nameEditText.removeTextChangedListener(nameTextWatcher)
    }

    /**
     * Any unsaved change opens a confirmation dialog instead of leaving. A confirmation arrives
     * through the "ChallengeEditExitDialog" result listener, which calls closeEditor.
     */
    private fun exitEditor() {
        if (hasUnsavedChanges()) {
            ChallengeEditExitDialog().show(activityContext.supportFragmentManager, null)
            return
        }

        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * The name is taken trimmed from the field, not from challengeObject, since it is copied there
     * only on save. Before the challenge has loaded nothing can have been changed.
     */
    private fun hasUnsavedChanges(): Boolean {
        if (!::challengeObject.isInitialized) return false
        val originalName = originalChallengeObject.name
        val newName = nameEditText.text.toString().trim()
        // Trimming first means that adding only surrounding spaces to the name does not count as a
        // change.
        if (stringChanged(originalName, newName)) return true
        if (stringChanged(originalChallengeObject.icon, challengeObject.icon)) return true
        if (stringChanged(originalChallengeObject.reminderDays, challengeObject.reminderDays)) return true
        if (stringChanged(originalChallengeObject.reminderTime, challengeObject.reminderTime)) return true
        // Icon and reminder edits live on challengeObject, so they are compared directly; the
        // steps are checked last, position by position.
        return hasStepsChanged(savedSteps, steps)
    }

    /**
     * Null and empty count as equal, so null against "" is unchanged, while null against "a" or
     * "a" against "b" is a change.
     */
    private fun stringChanged(first: String?, second: String?): Boolean {
        val hasAny = (!first.isNullOrEmpty()) || (!second.isNullOrEmpty())
        if (!hasAny) return false
        return first != second
    }

    /**
     * Null lists count as empty. Steps are matched by position, so swapping two different steps
     * changes the name or icon at both positions and counts as a change.
     */
    private fun hasStepsChanged(firstList: ArrayList<Step>?,
                                secondList: ArrayList<Step>?): Boolean {
        val first = firstList ?: ArrayList()
        val second = secondList ?: ArrayList()
        if (first.size != second.size) return true
        for (index in first.indices) {
            if (stepChanged(first[index], second[index])) return true
        }
        return false
    }

    /**
     * Only name, icon and seconds are compared, so steps that differ only in id or order count as
     * the same.
     */
    private fun stepChanged(first: Step?, second: Step?): Boolean = when {
        first == null || second == null -> true
        stringChanged(first.name, second.name) -> true
        stringChanged(first.icon, second.icon) -> true
        else -> first.seconds != second.seconds
    }

    /**
     * Saving stops if the name is blank; otherwise the name is committed and checked for
     * uniqueness where needed.
     */
    private fun onSaveClicked() {
        if (!validateName()) return
        commitChanges()
    }

    /**
     * This is the only place the typed name is copied into challengeObject, trimmed; a blank name
     * instead shows the error and returns focus and keyboard to the field.
     */
    private fun validateName(): Boolean {
        if (nameEditText.text.toString().trim() == "") {
            showNameError(getString(R.string.but_ChallengeExist_Null))
            nameEditText.requestFocus()
            showKeyboardForName()
            return false
        }

        challengeObject.name = nameEditText.text.toString().trim()
        showNameError(null)
        return true
    }

    /**
     * In edit mode a name that equals the stored one after locale-aware upper-casing, such as
     * "Run" against "RUN", skips the uniqueness check and saves at once. Every other case starts
     * ChallengeNameCheckTask. name is non-null here because validateName has just set it.
     */
    private fun commitChanges() {
        if (mode == MODE_EDIT &&
                challengeObject.name!!.uppercase(locale) == originalChallengeObject.name!!.uppercase(locale)
        ) {
            saveAndClose()
            return
        }

        ChallengeNameCheckTask(activityContext, challengeObject.name!!).execute()
    }

    /**
     * The delete dialog was cancelled; nothing changes before confirmation, so there is nothing to undo.
     */
    fun cancelDelete() {}

    /**
     * A non-unique name keeps the editor open with an error and the keyboard on the name. A unique
     * one clears the error and saves, unless the fragment is no longer usable.
     */
    fun onNameValidated(isNameUnique: Boolean) {
        if (isFragmentUnavailable(this)) return

        if (!isNameUnique) {
            showNameError(getString(R.string.substring_ChallengeExist_Found))
            nameEditText.requestFocus()
            showKeyboardForName()
            return
        }

        showNameError(null)
        clearNameFocus()
        saveAndClose()
    }

    /**
     * Clears focus from whichever view in the activity has it, not only the name field.
     */
    private fun clearNameFocus() {
        activityContext.currentFocus?.clearFocus()
    }

    /**
     * The save task is started and the editor is popped straight away without waiting for the task
     * to finish.
     */
    private fun saveAndClose() {
        hideKeyboard()
        saveChallenge()
        activityContext.supportFragmentManager.popBackStack()
    }

    private fun closeEditor() {
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * Edit mode updates the stored challenge with the current steps; the create and suggestion
     * modes both insert a new one.
     */
    private fun saveChallenge() {
        if (mode == MODE_EDIT) {
            ChallengeUpdateTask(activityContext, challengeObject, steps).execute()
        } else {
            ChallengeCreateTask(activityContext, challengeObject, steps).execute()
        }
    }

    /**
     * The dialog gets this fragment's name, the challenge id and a fixed -1 as arguments.
     */
    private fun openDeleteDialog() {
        ChallengeDeleteDialogFragment.newInstance(
                "ChallengeEditFragment",
                challengeId,
                -1
        ).show(activityContext.supportFragmentManager, null)
    }

    /**
     * Starts deletion of the given id and leaves the editor at once, with no unsaved-change
     * prompt.
     */
    fun deleteChallenge(challengeId: Long) {
        ChallengeDeleteTask(activityContext, challengeId).execute()
        activityContext.supportFragmentManager.popBackStack()
    }

    /**
     * Order 0 marks a new step, which is appended with one more than the highest order in use;
     * with orders 1, 2 and 5 present it gets 6. Any other order replaces the step holding that
     * order, and an order not in the list is ignored. Nothing is redisplayed here, so
     * notifyStepsChanged must follow.
     */
    fun addOrReplaceStep(step: Step) {
        if (step.order == 0) {
            step.order = maxStepOrder() + 1
            steps!!.add(step)
            return
        }

        val index = indexOfStep(step)
        if (index == -1) return
        steps!![index] = step
    }

    /**
     * Removes the first step with this order, if there is one; like addOrReplaceStep it does not
     * refresh the adapter.
     */
    fun deleteStep(stepOrder: Int) {
        val index = indexOfStepOrder(stepOrder)
        if (index == -1) return
        steps!!.removeAt(index)
    }

    /**
     * A missing "STEP_ORDER" reads as 0, which matches no step as long as every order has been
     * assigned from 1 upward.
     */
    private fun deleteStepFromResult(bundle: Bundle) {
        deleteStep(bundle.getInt("STEP_ORDER", 0))
        notifyStepsChanged()
    }

    private fun indexOfStep(step: Step): Int =
        steps!!.indexOfFirst { it.order == step.order }

    private fun indexOfStepOrder(stepOrder: Int): Int =
        steps!!.indexOfFirst { it.order == stepOrder }

    /**
     * An empty list gives 0, so the first added step gets order 1.
     */
    private fun maxStepOrder(): Int = steps!!.fold(0) { max, step -> maxOf(max, step.order) }

    /**
     * The touch helper built in initState is reattached to each new RecyclerView, so drag handling
     * follows the view across recreation.
     */
    private fun setupStepList() {
        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = stepAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activityContext)
    }

    /**
     * Adds a view-less fragment under a fixed tag on the activity's fragment manager;
     * restoreRetentionFragment looks it up by that tag after recreation.
     */
    private fun createRetentionFragment() {
        retentionFragment = ChallengeEditRetentionFragment()
        activityContext.supportFragmentManager.beginTransaction()
                .add(retentionFragment, "ChallengeEditRetentionFragment")
                .commit()
    }

    /**
     * If the retained fragment or either challenge is missing, the editor pops itself off the back
     * stack instead of showing empty state. This also happens when the state was saved before an
     * edited challenge had loaded, because onSaveInstanceState then stored none.
     */
    private fun restoreRetentionFragment() {
        val fragment = activityContext.supportFragmentManager
                .findFragmentByTag("ChallengeEditRetentionFragment") as ChallengeEditRetentionFragment?
                ?: return activityContext.supportFragmentManager.popBackStack()
        // challenge holds the edited challenge and originalChallenge the baseline, matching the
        // pairing written in onSaveInstanceState; swapping one side makes edits look like the
        // baseline.
        val edited = fragment.challenge
        // The step lists are taken as stored and may be null; notifyStepsChanged and
        // hasStepsChanged both accept a null list.
        val baseline = fragment.originalChallenge
        if (edited == null || baseline == null) {
            activityContext.supportFragmentManager.popBackStack()
            return
        }

        retentionFragment = fragment
        challengeObject = edited
        originalChallengeObject = baseline
        steps = fragment.steps
        savedSteps = fragment.savedSteps
    }
}
