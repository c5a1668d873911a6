/*
 * Runs one timed challenge on screen: an up-counting chronometer for the whole run and, for each
 * timed step, a count-down chronometer with a progress ring and an optional exact alarm. State is
 * read from arguments and shared preferences in onCreate, and the view is bound, restored and
 * started in onViewCreated. Pause, resume and done move the run along, and each of them writes the
 * full state back to preferences so that reopening the same challenge picks it up. Finishing
 * scores the time against the record, shows a result dialog, stores a history entry and pops the
 * back stack, while exiting clears the stored run.
 */
package app.alrofen.challenge

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

import app.analytics.AnalyticsLogger
import app.analytics.getThemedDrawable
import app.history.HistoryEntry
import app.alrofen.R
import app.alrofen.receivers.TimerReceiver
import app.alrofen.utils.MediaServiceHelper
import app.alrofen.utils.MyChronometer

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.CircularProgressIndicator

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.max

/**
 * Also serves as the tick listener of the step chronometer, so the progress ring follows the
 * count-down.
 */
class PlayChallengeFragment : Fragment(), MyChronometer.TickListener {

  private lateinit var animationAlphaLong: Animation
  private lateinit var resumeButton: View
  private lateinit var pauseButton: View
  private lateinit var doneButton: View
  private lateinit var stepProgressIndicator: CircularProgressIndicator
  private lateinit var stepLabelView: View
  private lateinit var resumeTextView: TextView
  private lateinit var chronoStep: MyChronometer
  private lateinit var iconView: TextView
  private lateinit var titleView: TextView
  private lateinit var chronoChallenge: MyChronometer
  private lateinit var formatYmdHm: SimpleDateFormat
  private lateinit var toolbar: MaterialToolbar
  private lateinit var calendar: Calendar
  private lateinit var mainLayout: View
  private lateinit var notificationManager: NotificationManager
  private lateinit var sharedPrefs: SharedPreferences
  private lateinit var activityContext: FragmentActivity
  private lateinit var alarmManager: AlarmManager


  /**
   * Compared with the stored ongoing id to decide whether a saved run belongs to this challenge.
   */
  private var challengeId: Long = 0
  private var challengeName: String? = null
  private var challengeIcon: String? = null
  /**
   * True when no stored run matched, so both chronometers start from now and the first step is
   * timed fresh.
   */
  private var isIdle = false
  private var paused = false

  private var averageTime = 0
  private var recordTime = 0
  private var highScore = 0
  private var stepNames: Array<String>? = null
  private var stepIcons: Array<String>? = null
  private var stepSeconds: IntArray? = null
  private var steps: ArrayList<Step>? = null
  /**
   * Index into steps, moved only by advanceStep and restored from preferences.
   */
  private var currentStep = 0
  /**
   * True only while the current step is timed and its count-down has been started, so pause and
   * resume leave untimed steps alone.
   */
  private var chronoStepRunning = false
  /**
   * Set only when entering do-not-disturb changed the filter on older versions, so exit restores
   * just what this screen changed.
   */
  private var disableDndAtExit = false


  /**
   * Real-time clock value the challenge chronometer counts up from.
   */
  private var baseChallenge = 0L
  /**
   * Real-time clock value at which the step count-down reaches zero, since the step chronometer
   * counts down.
   */
  private var baseStep = 0L
  private var elapsedChallenge = 0L
  /**
   * Step clock time minus the end time: negative while time is left, so that continuing with now
   * minus this value rebuilds the end time.
   */
  private var elapsedStep = 0L
  /**
   * Last texts and colour shown by the chronometers, shown again when a stored paused run is
   * reopened and no chronometer is started.
   */
  private var chronoChallengeText: String? = null
  private var chronoStepText: String? = null
  private var chronoStepTextColor = 0


  /**
   * Order matters: the activity is captured first because loadState uses it, and the arguments are
   * read before loadState because buildSteps and the ongoing-id check need them.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    captureActivity()
    readArguments()
    loadState()
    registerExitListener()
    registerBackCallback()
  }


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_play_challenge, container, false)
  }

  /**
   * bindViews must run before every other call here, and restoreUi and updateButtons must run
   * before startChallenge. setupListeners sets count direction and callback before any chronometer
   * starts.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    bindViews(view)
    setupInsets()
    setupActionBar()
    keepScreenOn()
    enableDoNotDisturb()
    setupMenu()
    setupListeners()
    restoreUi()
    updateButtons()
    startChallenge()
  }


  /**
   * Undoes the window flag and the interruption filter that onViewCreated may have set.
   */
  override fun onDestroyView() {
    clearKeepScreenOn()
    disableDoNotDisturb()
    super.onDestroyView()
  }


  /**
   * Progress is the share of the step still left, e.g. 60 s with 45 s remaining gives 100 -
   * 15*100/60 = 75. Untimed steps and a count-down already past zero leave the ring unchanged.
   */
  override fun onTick() {
    val totalSeconds = steps!![currentStep].seconds
    if (totalSeconds == 0) {
      return
    }
    // For a count-down the base is the end time, so base minus now is the time left.
    val remainingSeconds = ((chronoStep.base - SystemClock.elapsedRealtime()) / 1000).toInt()
    if (remainingSeconds < 0) {
      return
    }
    val progress = 100 - (totalSeconds - remainingSeconds) * 100 / totalSeconds
    stepProgressIndicator.setProgressCompat(progress, true)
  }


  private fun captureActivity() {
    activityContext = requireActivity()
  }

  private fun readArguments() {
    val args = requireArguments()
    challengeId = args.getLong("CHALLENGE_ID")
    challengeName = args.getString("CHALLENGE_NAME")
    challengeIcon = args.getString("CHALLENGE_ICON")
    averageTime = args.getInt("AVERAGE_TIME")
    recordTime = args.getInt("RECORD_TIME")
    highScore = args.getInt("HIGH_SCORE")
    stepNames = args.getStringArray("STEP_NAMES")
    stepIcons = args.getStringArray("STEP_ICONS")
    stepSeconds = args.getIntArray("STEP_SECONDS")
  }


  /**
   * Creates the system services, formatter, animation and step list, then fills the run state
   * either fresh or from the preferences savePrefs wrote.
   */
  private fun loadState() {
    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
    notificationManager = activityContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    alarmManager = activityContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    calendar = Calendar.getInstance()
    formatYmdHm = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)
    animationAlphaLong = AnimationUtils.loadAnimation(activityContext, R.anim.alpha_long)
    steps = buildSteps()
    val ongoingId = sharedPrefs.getLong(PREF_ONGOING_CHALLENGE_ID, 0L)
    // An id of 0 in preferences means no challenge is ongoing.
    // A run stored for another challenge is not restored into this one either.
    if (ongoingId != challengeId) {
      // No challenge in progress: start from a clean state.
      isIdle = true
      disableDndAtExit = false
      paused = false
      chronoStepRunning = false
      baseChallenge = 0L
      baseStep = 0L
      elapsedChallenge = 0L
      elapsedStep = 0L
      currentStep = 0
      chronoChallengeText = null
      chronoStepText = null
      chronoStepTextColor = 0
    } else {
      // A challenge is in progress: restore everything from preferences.
      isIdle = false
      disableDndAtExit = sharedPrefs.getBoolean(PREF_ONGOING_DISABLE_DND_AT_EXIT, false)
      paused = sharedPrefs.getBoolean(PREF_ONGOING_PAUSED, false)
      chronoStepRunning = sharedPrefs.getBoolean(PREF_ONGOING_CHRONO_STEP_RUNNING, false)
      baseChallenge = sharedPrefs.getLong(PREF_ONGOING_BASE_CHALLENGE, 0L)
      baseStep = sharedPrefs.getLong(PREF_ONGOING_BASE_STEP, 0L)
      elapsedChallenge = sharedPrefs.getLong(PREF_ONGOING_ELAPSED_CHALLENGE, 0L)
      elapsedStep = sharedPrefs.getLong(PREF_ONGOING_ELAPSED_STEP, 0L)
      currentStep = sharedPrefs.getInt(PREF_ONGOING_CURRENT_STEP, 0)
      chronoChallengeText = sharedPrefs.getString(PREF_ONGOING_CHRONO_CHALLENGE_TEXT, null)
      chronoStepText = sharedPrefs.getString(PREF_ONGOING_CHRONO_STEP_TEXT, null)
      chronoStepTextColor = sharedPrefs.getInt(PREF_ONGOING_CHRONO_STEP_TEXT_COLOR, 0)
    }
  }


  private fun bindViews(view: View) {
    mainLayout = view.findViewById(R.id.playMainLayout)
    toolbar = view.findViewById(R.id.toolbar)
    stepLabelView = view.findViewById(R.id.stepLabelView)
    stepProgressIndicator = view.findViewById(R.id.stepProgressIndicator)
    titleView = view.findViewById(R.id.titleView)
    chronoStep = view.findViewById(R.id.chronoStep)
    iconView = view.findViewById(R.id.iconView)
    chronoChallenge = view.findViewById(R.id.chronoChallenge)
    pauseButton = view.findViewById(R.id.pauseButton)
    doneButton = view.findViewById(R.id.doneButton)
    resumeButton = view.findViewById(R.id.resumeButton)
    resumeTextView = view.findViewById(R.id.resumeTextView)
  }


  /**
   * Sets a flag on the activity window, not the fragment view, so clearKeepScreenOn must undo it
   * when the view goes.
   */
  private fun keepScreenOn() {
    val keep = sharedPrefs.getBoolean(PREF_PLAY_SCREEN_ON, false)
    if (!keep) {
      return
    }
    activityContext.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }


  /**
   * Reads the same preference as keepScreenOn and only clears the flag when that preference is on.
   */
  private fun clearKeepScreenOn() {
    val keep = sharedPrefs.getBoolean(PREF_PLAY_SCREEN_ON, false)
    if (!keep) {
      return
    }
    activityContext.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }


  /**
   * Returns null for a challenge with no step names, which the rest of the class treats as a
   * single untimed run. The icon and seconds arrays must then be present and at least as long as
   * the names.
   */
  private fun buildSteps(): ArrayList<Step>? {
    val names = stepNames
    if (names == null || names.isEmpty()) {
      return null
    }
    val numSteps = names.size
    val icons = stepIcons!!
    val seconds = stepSeconds!!
    val result = ArrayList<Step>(numSteps)
    for (i in 0 until numSteps) {
      val step = Step()
      step.name = names[i]
      step.icon = icons[i]
      step.seconds = seconds[i]
      result.add(step)
    }
    return result
  }


  private fun setupInsets() {
    // Turns top, left and right system bar, cutout and keyboard insets into margins of the main
    // layout, keeps the bottom at zero, and consumes the insets so child views do not apply them
    // again.
    ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _: View, windowInsets: WindowInsetsCompat ->
      val bars: Insets = windowInsets.getInsets(
        WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
      )
      val params = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
      params.topMargin = bars.top
      params.bottomMargin = 0
      params.leftMargin = bars.left
      params.rightMargin = bars.right
      mainLayout.layoutParams = params
      WindowInsetsCompat.CONSUMED
    }
  }


  /**
   * With steps, the bar shows the challenge name while the title view shows the step. Without
   * steps, the bar title is cleared and bindHeader puts the name in the title view.
   */
  private fun setupActionBar() {
    (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
    val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
    if (steps == null) {
      actionBar.setTitle(null)
    } else {
      actionBar.setTitle(challengeName)
    }
    actionBar.setDisplayHomeAsUpEnabled(true)
    actionBar.setHomeAsUpIndicator(activityContext.getThemedDrawable(R.drawable.ic_arrow_left))
    actionBar.setDisplayShowHomeEnabled(true)
  }


  /**
   * Tied to the view lifecycle and active only while resumed, so the provider goes away with the
   * view; it handles only the up arrow.
   */
  private fun setupMenu() {
    activityContext.addMenuProvider(
      object : MenuProvider {
        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
          return handleHomeItem(menuItem)
        }

        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}

        override fun onPrepareMenu(menu: Menu) {}
      },
      viewLifecycleOwner, Lifecycle.State.RESUMED
    )
  }


  private fun setupListeners() {
    setupChronometers()
    setupPauseButton()
    setupResumeButton()
    setupDoneButton()
  }


  /**
   * Must run before startChallenge so the step chronometer counts down and reports ticks from its
   * first start.
   */
  private fun setupChronometers() {
    chronoChallenge.countDown = false
    chronoStep.countDown = true
    chronoStep.callback = this
  }


  private fun setupPauseButton() {
    pauseButton.setOnClickListener { pause() }
  }


  private fun setupResumeButton() {
    resumeButton.setOnClickListener { resume() }
  }


  private fun setupDoneButton() {
    doneButton.setOnClickListener { advanceStep() }
  }


  /**
   * Shows either the challenge header or the current step, then overlays any stored chronometer
   * texts. A paused run shows these texts because startChallenge does not start the chronometers.
   */
  private fun restoreUi() {
    if (steps == null) {
      bindHeader()
    } else {
      showCurrentStep()
    }
    if (chronoChallengeText != null) {
      chronoChallenge.text = chronoChallengeText
    }
    if (chronoStepText != null) {
      chronoStep.text = chronoStepText
      chronoStep.setTextColor(chronoStepTextColor)
    }
  }


  /**
   * Paused shows only resume and its label, and running shows only pause and done.
   */
  private fun updateButtons() {
    pauseButton.visibility = if (paused) View.GONE else View.VISIBLE
    doneButton.visibility = if (paused) View.GONE else View.VISIBLE
    resumeButton.visibility = if (paused) View.VISIBLE else View.GONE
    resumeTextView.visibility = if (paused) View.VISIBLE else View.GONE
  }


  /**
   * A step with zero seconds hides its chronometer, as no count-down is started for it.
   */
  private fun showCurrentStep() {
    val stepList = steps!!
    titleView.text = stepList[currentStep].name
    titleView.startAnimation(animationAlphaLong)
    iconView.text = stepList[currentStep].icon
    iconView.startAnimation(animationAlphaLong)
    stepLabelView.visibility = View.VISIBLE
    if (stepList[currentStep].seconds > 0) {
      chronoStep.visibility = View.VISIBLE
    } else {
      chronoStep.visibility = View.GONE
    }
  }


  private fun bindHeader() {
    titleView.text = challengeName
    iconView.text = challengeIcon
  }


  /**
   * A restored paused run stays stopped until resume. Otherwise a fresh run gets new bases, and a
   * restored one keeps its stored bases because the real-time clock kept running while the screen
   * was away.
   */
  private fun startChallenge() {
    if (paused) {
      return
    }
    startChallengeChrono(if (isIdle) START_CHRONO_MODE_NEW else START_CHRONO_MODE_RESUME)
    startStepTimer(isIdle)
    savePrefs()
  }


  /**
   * The challenge is rebuilt from the elapsed time saved at pause, and the step only if it was
   * counting, where the seconds argument is ignored in continue mode.
   */
  private fun resume() {
    paused = false
    updateButtons()
    startChallengeChrono(START_CHRONO_MODE_CONTINUE)
    if (chronoStepRunning) {
      startStepChrono(START_CHRONO_MODE_CONTINUE, 0)
    }
    savePrefs()
  }


  /**
   * paused is set before stopping the step chronometer so that stopStepChrono keeps the progress
   * ring visible.
   */
  private fun pause() {
    paused = true
    updateButtons()
    stopChallengeChrono()
    if (chronoStepRunning) {
      stopStepChrono()
    }
    savePrefs()
  }


  /**
   * Without steps the done button finishes at once. Otherwise it moves to the next step, finishes
   * after the last one, and stops any running step count-down and its alarm before timing the new
   * step from its full length.
   */
  private fun advanceStep() {
    val stepList = steps
    if (stepList == null) {
      completeChallenge()
      return
    }
    currentStep += 1
    if (currentStep >= stepList.size) {
      completeChallenge()
      return
    }
    if (chronoStepRunning) {
      stopStepChrono()
    }
    showCurrentStep()
    startStepTimer(true)
    savePrefs()
  }


  /**
   * Both chronometers are stopped and the stored run is cleared before anything else, so the
   * challenge does not reopen as ongoing even on the early return.
   */
  private fun completeChallenge() {
    stopChallengeChrono()
    stopStepChrono()
    clearPrefs()
    val now = SystemClock.elapsedRealtime()
    // The challenge base is not changed by stopping, so this is the whole run time rounded down to
    // seconds.
    val challengeSeconds = ((now - chronoChallenge.base) / 1000).toInt()
    // A run under one second is dropped: the screen closes with no dialog, history entry or
    // reward check.
    if (challengeSeconds == 0) {
      activityContext.supportFragmentManager.popBackStack()
      return
    }
    val score = computeScore(challengeSeconds, record = recordTime,
      highScore = highScore)
    showCompletion(challengeSeconds, score)
    saveResult(challengeSeconds, score)
    checkRewards()
    activityContext.supportFragmentManager.popBackStack()
  }


  /**
   * With no record the score is 1000. Otherwise it is scaled by how far the time is from the
   * record, e.g. record 100 s and high score 500: 80 s gives 500 + 20/100*500 = 600, and 150 s
   * gives 500 - 250 = 250. A slower time never scores below 100, so 300 s gives 100 rather than
   * -500.
   */
  private fun computeScore(challengeSeconds: Int, record: Int, highScore: Int): Int {
    var score = 0
    if (record == 0) {
      score = 1000
    } else {
      if (challengeSeconds == record) {
        score = highScore
      } else if (challengeSeconds < record) {
        score = (highScore + (record - challengeSeconds).toFloat() / record * highScore).toInt()
      } else {
        score = (highScore - (challengeSeconds - record).toFloat() / record * highScore).toInt()
        score = max(score, 100)
      }
    }
    return score
  }


  /**
   * Runs as a task after the history entry has been queued.
   */
  private fun checkRewards() {
    RewardCheckTask(activityContext).execute()
  }


  /**
   * The date is local time formatted as year down to minute with no separators, and the entry is
   * stored through a task rather than on this thread.
   */
  private fun saveResult(challengeSeconds: Int, score: Int) {
    val historyEntry = HistoryEntry()
    calendar.timeInMillis = System.currentTimeMillis()
    historyEntry.date = formatYmdHm.format(calendar.time)
    historyEntry.reason = HISTORY_ENTRY_TYPE_COMPLETED
    historyEntry.reasonAmount = 0
    historyEntry.challengeId = challengeId
    historyEntry.challengeName = challengeName
    historyEntry.challengeIcon = challengeIcon
    historyEntry.seconds = challengeSeconds
    historyEntry.points = score
    historyEntry.archived = 0
    InsertHistoryTask(activityContext, historyEntry).execute()
  }


  /**
   * new starts counting from now, resume keeps the stored base, and continue sets the base so the
   * display goes on from the elapsed time saved at pause, e.g. 90 s saved gives a base 90 s before
   * now.
   */
  private fun startChallengeChrono(mode: Int) {
    when (mode) {
      START_CHRONO_MODE_NEW -> baseChallenge = SystemClock.elapsedRealtime()
      START_CHRONO_MODE_RESUME -> {
      }

      START_CHRONO_MODE_CONTINUE -> baseChallenge = SystemClock.elapsedRealtime() - elapsedChallenge
    }
    chronoChallenge.base = baseChallenge
    chronoChallenge.start()
  }


  /**
   * Saves the elapsed time so that continue mode can carry on from it.
   */
  private fun stopChallengeChrono() {
    chronoChallenge.stop()
    val now = SystemClock.elapsedRealtime()
    elapsedChallenge = now - chronoChallenge.base
  }


  /**
   * chronoStepRunning is cleared first so that an untimed step or a run without steps leaves it
   * false.
   */
  private fun startStepTimer(fresh: Boolean) {
    chronoStepRunning = false
    val stepList = steps
    if (stepList == null) {
      return
    }
    val seconds = stepList[currentStep].seconds
    if (seconds == 0) {
      return
    }
    startStepChrono(if (fresh) START_CHRONO_MODE_NEW else START_CHRONO_MODE_RESUME, seconds)
    chronoStepRunning = true
  }


  /**
   * new puts the end time the step length ahead and fills the ring, and resume keeps the stored
   * end time. continue puts the end now minus the negative saved value, e.g. 30 s left at pause
   * gives an end 30 s after resume. Every start also schedules the step alarm.
   */
  private fun startStepChrono(mode: Int, seconds: Int) {
    when (mode) {
      START_CHRONO_MODE_NEW -> {
        baseStep = SystemClock.elapsedRealtime() + seconds * 1000L
        stepProgressIndicator.setProgressCompat(100, false)
      }

      START_CHRONO_MODE_RESUME -> {
      }

      // elapsedStep is negative here, so subtracting it moves the end time ahead of now.
      START_CHRONO_MODE_CONTINUE -> baseStep = SystemClock.elapsedRealtime() - elapsedStep
    }
    chronoStep.base = baseStep
    chronoStep.start()
    stepProgressIndicator.visibility = View.VISIBLE
    scheduleStepAlarm()
  }


  /**
   * While paused the ring stays visible at its last value, while on a step change or finish it is
   * hidden. The saved value is the time left as a negative number.
   */
  private fun stopStepChrono() {
    if (!paused) {
      stepProgressIndicator.visibility = View.INVISIBLE
    }
    chronoStep.stop()
    val now = SystemClock.elapsedRealtime()
    elapsedStep = now - chronoStep.base
    cancelStepAlarm()
  }


  /**
   * No alarm is set when the step end is already past or when vibration and voice are both off. On
   * Android 12 and later it is also skipped unless exact alarms are allowed.
   */
  private fun scheduleStepAlarm() {
    val base = baseStep
    if (base < SystemClock.elapsedRealtime()) {
      return
    }
    val vibration = isVibrationEnabled()
    val voice = isVoiceEnabled()
    if (!vibration && !voice) {
      return
    }
    val intent = Intent(activityContext, TimerReceiver::class.java)
    intent.putExtra(PARAM_PLAY_VIBRATION, vibration)
    intent.putExtra(PARAM_PLAY_VOICE, voice)
    if (voice) {
      intent.putExtra(PARAM_VOICE_MESSAGE, buildVoiceMessage())
    }
    // Request code 0 with the same receiver intent gives one pending intent that is reused for
    // every step. The update flag replaces its extras, and cancelStepAlarm can match it because
    // extras do not count in that match.
    val pending = PendingIntent.getBroadcast(activityContext, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      // The alarm uses the same real-time clock as the chronometers, so the step end time can be
      // passed as it is, and it fires even in idle mode.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, base, pending)
    } else if (alarmManager.canScheduleExactAlarms()) {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, base, pending)
    }
  }


  private fun cancelStepAlarm() {
    val pending = PendingIntent.getBroadcast(activityContext, 0,
      Intent(activityContext, TimerReceiver::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    alarmManager.cancel(pending)
  }


  /**
   * Reached only through the exit dialog result. It stops media playback, ends the chronometers
   * and the alarm, and clears the stored run so the next start is fresh.
   */
  private fun exitChallenge() {
    MediaServiceHelper.stopPlayback(activityContext)
    stopChallengeChrono()
    stopStepChrono()
    clearPrefs()
    activityContext.supportFragmentManager.popBackStack()
  }


  private fun handleHomeItem(item: MenuItem): Boolean {
    val itemId = item.itemId
    if (itemId == android.R.id.home) {
      goBack()
      return true
    }
    return false
  }


  private fun goBack() {
    showExitDialog()
  }


  // Exits the challenge when the exit dialog sends its result. The listener is bound to this
  // Fragment's lifecycle.
  private fun registerExitListener() {
    parentFragmentManager.setFragmentResultListener(PLAY_CHALLENGE_EXIT_DIALOG_RESULT_KEY, this) { _: String, _: Bundle -> exitChallenge() }
  }


  /**
   * Bound to this fragment's lifecycle, so while it is alive the back press opens the exit dialog
   * instead of leaving the screen.
   */
  private fun registerBackCallback() {
    activityContext.onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        goBack()
      }
    })
  }


  private fun showWorseCompletion(challengeSeconds: Int, score: Int) {
    AnalyticsLogger.logAction(activityContext, "completion_worse_avg")
    val fragment = ChallengeResultDialog.newInstance(CHALLENGE_COMPLETED_DIALOG_TYPE_WORSE, challengeName,
      challengeIcon, challengeSeconds, score)
    fragment.show(activityContext.supportFragmentManager, "ChallengeCompletedDialog")
  }


  private fun showBetterCompletion(challengeSeconds: Int, score: Int) {
    AnalyticsLogger.logAction(activityContext, "completion_better_avg")
    val fragment = ChallengeResultDialog.newInstance(CHALLENGE_COMPLETED_DIALOG_TYPE_BETTER, challengeName,
      challengeIcon, challengeSeconds, score)
    fragment.show(activityContext.supportFragmentManager, "ChallengeCompletedDialog")
  }


  private fun showRecordCompletion(challengeSeconds: Int, score: Int) {
    AnalyticsLogger.logAction(activityContext, "completion_record")
    val fragment = ChallengeResultDialog.newInstance(CHALLENGE_COMPLETED_DIALOG_TYPE_RECORD, challengeName,
      challengeIcon, challengeSeconds, score)
    fragment.show(activityContext.supportFragmentManager, "ChallengeCompletedDialog")
  }


  /**
   * A first run or a time under the record shows the record dialog, a time under the average shows
   * the better dialog, and any other time shows the worse dialog.
   */
  private fun showCompletion(challengeSeconds: Int, score: Int) {
    if (recordTime == 0) {
      showRecordCompletion(challengeSeconds, score)
    } else if (challengeSeconds < recordTime) {
      showRecordCompletion(challengeSeconds, score)
    } else if (challengeSeconds < averageTime) {
      showBetterCompletion(challengeSeconds, score)
    } else {
      showWorseCompletion(challengeSeconds, score)
    }
  }


  private fun showExitDialog() {
    val fragment = ChallengeExitDialog()
    fragment.show(activityContext.supportFragmentManager, null)
  }


  /**
   * Writes every field loadState reads plus the name and icon. The chronometer texts are taken
   * from the views as they are now, and writing the id marks this challenge as ongoing.
   */
  private fun savePrefs() {
    sharedPrefs.edit()
      .putLong(PREF_ONGOING_CHALLENGE_ID, challengeId)
      .putString(PREF_ONGOING_CHALLENGE_NAME, challengeName)
      .putString(PREF_ONGOING_CHALLENGE_ICON, challengeIcon)
      .putBoolean(PREF_ONGOING_DISABLE_DND_AT_EXIT, disableDndAtExit)
      .putBoolean(PREF_ONGOING_PAUSED, paused)
      .putBoolean(PREF_ONGOING_CHRONO_STEP_RUNNING, chronoStepRunning)
      .putLong(PREF_ONGOING_BASE_CHALLENGE, baseChallenge)
      .putLong(PREF_ONGOING_BASE_STEP, baseStep)
      .putLong(PREF_ONGOING_ELAPSED_CHALLENGE, elapsedChallenge)
      .putLong(PREF_ONGOING_ELAPSED_STEP, elapsedStep)
      .putInt(PREF_ONGOING_CURRENT_STEP, currentStep)
      .putString(PREF_ONGOING_CHRONO_CHALLENGE_TEXT, chronoChallenge.text as String)
      .putString(PREF_ONGOING_CHRONO_STEP_TEXT, chronoStep.text as String)
      .putInt(PREF_ONGOING_CHRONO_STEP_TEXT_COLOR, chronoStep.currentTextColor)
      .apply()
  }


  /**
   * A stored id of 0 is what loadState reads as no ongoing run, and the other keys are reset to
   * their read defaults.
   */
  private fun clearPrefs() {
    sharedPrefs.edit()
      .putLong(PREF_ONGOING_CHALLENGE_ID, 0)
      .putString(PREF_ONGOING_CHALLENGE_NAME, null)
      .putString(PREF_ONGOING_CHALLENGE_ICON, null)
      .putBoolean(PREF_ONGOING_DISABLE_DND_AT_EXIT, false)
      .putBoolean(PREF_ONGOING_PAUSED, false)
      .putBoolean(PREF_ONGOING_CHRONO_STEP_RUNNING, false)
      .putLong(PREF_ONGOING_BASE_CHALLENGE, 0)
      .putLong(PREF_ONGOING_BASE_STEP, 0)
      .putLong(PREF_ONGOING_ELAPSED_CHALLENGE, 0)
      .putLong(PREF_ONGOING_ELAPSED_STEP, 0)
      .putInt(PREF_ONGOING_CURRENT_STEP, 0)
      .putString(PREF_ONGOING_CHRONO_CHALLENGE_TEXT, null)
      .putString(PREF_ONGOING_CHRONO_STEP_TEXT, null)
      .putInt(PREF_ONGOING_CHRONO_STEP_TEXT_COLOR, 0)
      .apply()
  }


  /**
   * Acts only when the preference is on and policy access is granted. From the newer version on it
   * always switches to priority, while on older ones it switches only from the all filter and
   * remembers that it did.
   */
  private fun enableDoNotDisturb() {
    val enabled = sharedPrefs.getBoolean(PREF_PLAY_DND, false)
    if (!enabled) {
      return
    }
    val hasPermission = notificationManager.isNotificationPolicyAccessGranted
    if (!hasPermission) {
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    } else {
      val currentFilter = notificationManager.currentInterruptionFilter
      if (currentFilter == NotificationManager.INTERRUPTION_FILTER_ALL) {
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        disableDndAtExit = true
      }
    }
  }


  /**
   * From the newer version on, exit sets the all filter whenever policy access is granted. On
   * older ones it does so only if enableDoNotDisturb changed the filter, including a change stored
   * with a restored run.
   */
  private fun disableDoNotDisturb() {
    val hasPermission = notificationManager.isNotificationPolicyAccessGranted
    if (!hasPermission) {
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    } else {
      if (disableDndAtExit) {
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
      }
    }
  }


  private fun isVibrationEnabled(): Boolean {
    return sharedPrefs.getBoolean(PREF_TIMERS_VIBRATION, true)
  }


  private fun isVoiceEnabled(): Boolean {
    return sharedPrefs.getBoolean(PREF_TIMERS_VOICE, false)
  }


  /**
   * Fills the step name into the string resource. When called from scheduleStepAlarm, currentStep
   * is the step whose count-down the alarm ends.
   */
  private fun buildVoiceMessage(): String {
    val voiceMessage = getString(R.string.keys_switched)
    return String.format(voiceMessage, steps!![currentStep].name)
  }


  companion object {
    private const val PREF_ONGOING_CHALLENGE_ID = "PREF_ONGOING_CHALLENGE_ID"
    private const val PREF_ONGOING_CHALLENGE_NAME = "PREF_ONGOING_CHALLENGE_NAME"
    private const val PREF_ONGOING_CHALLENGE_ICON = "PREF_ONGOING_CHALLENGE_ICON"
    private const val PREF_ONGOING_DISABLE_DND_AT_EXIT = "PREF_ONGOING_DISABLE_DND_AT_EXIT"
    private const val PREF_ONGOING_PAUSED = "PREF_ONGOING_PAUSED"
    private const val PREF_ONGOING_CHRONO_STEP_RUNNING = "PREF_ONGOING_CHRONO_STEP_RUNNING"
    private const val PREF_ONGOING_BASE_CHALLENGE = "PREF_ONGOING_BASE_CHALLENGE"
    private const val PREF_ONGOING_BASE_STEP = "PREF_ONGOING_BASE_STEP"
    private const val PREF_ONGOING_ELAPSED_CHALLENGE = "PREF_ONGOING_ELAPSED_CHALLENGE"
    private const val PREF_ONGOING_ELAPSED_STEP = "PREF_ONGOING_ELAPSED_STEP"
    private const val PREF_ONGOING_CURRENT_STEP = "PREF_ONGOING_CURRENT_STEP"
    private const val PREF_ONGOING_CHRONO_CHALLENGE_TEXT = "PREF_ONGOING_CHRONO_CHALLENGE_TEXT"
    private const val PREF_ONGOING_CHRONO_STEP_TEXT = "PREF_ONGOING_CHRONO_STEP_TEXT"
    private const val PREF_ONGOING_CHRONO_STEP_TEXT_COLOR = "PREF_ONGOING_CHRONO_STEP_TEXT_COLOR"
    private const val PREF_PLAY_SCREEN_ON = "PREF_PLAY_SCREEN_ON"
    private const val PREF_PLAY_DND = "PREF_PLAY_DND"
    private const val PREF_TIMERS_VIBRATION = "PREF_TIMERS_VIBRATION"
    private const val PREF_TIMERS_VOICE = "PREF_TIMERS_VOICE"

    private const val PARAM_PLAY_VIBRATION = "PLAY_VIBRATION"
    private const val PARAM_PLAY_VOICE = "PLAY_VOICE"
    private const val PARAM_VOICE_MESSAGE = "VOICE_MESSAGE"

    private const val PLAY_CHALLENGE_EXIT_DIALOG_RESULT_KEY = "PlayChallengeExitDialog"

    /**
     * Modes for the chronometer start functions, which give new a fresh base, resume the stored
     * base and continue a base rebuilt from the saved elapsed time.
     */
    private const val START_CHRONO_MODE_NEW = 0
    private const val START_CHRONO_MODE_RESUME = 1
    private const val START_CHRONO_MODE_CONTINUE = 2

    private const val HISTORY_ENTRY_TYPE_COMPLETED = 1

    /**
     * Values passed to the result dialog to choose its variant, as selected in showCompletion.
     */
    private const val CHALLENGE_COMPLETED_DIALOG_TYPE_RECORD = 1
    private const val CHALLENGE_COMPLETED_DIALOG_TYPE_BETTER = 3
    private const val CHALLENGE_COMPLETED_DIALOG_TYPE_WORSE = 2
  }
}
