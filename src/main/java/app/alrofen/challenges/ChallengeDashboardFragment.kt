/*
 * Shows one challenge's dashboard: its average time, record and high score with share buttons, a
 * progress bar, totals and streaks, three charts, and a button that starts play. Loading runs as a
 * chain of tasks that each get this fragment as their listener. The points stats start in
 * onViewCreated, their callback starts the step load, and the steps callback either resumes an
 * ongoing run of this challenge or loads the history count, whose callback starts the streak,
 * time-evolution, play-count and time-played loads. The marks and the step list are kept in fields
 * and later bundled into the arguments for PlayChallengeFragment, while the nested axis formatters
 * read the fragment's date formats to turn date keys into axis labels.
 */
package app.alrofen.challenges

import app.alrofen.R
import androidx.core.view.MenuProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import app.alrofen.ui.TimeEvolutionChartMarker
import chart.DateXAxisRenderer
import app.alrofen.challenge.ArchiveHistoryTask
import app.alrofen.challenge.ChallengeDeleteTask
import app.alrofen.challenge.PlayChallengeFragment
import app.alrofen.challenge.ResetMarksDialog
import app.alrofen.challenge.Step
import app.premium.BillingManager
import app.premium.PaywallFragment
import app.analytics.AnalyticsLogger
import app.analytics.TimeFormatter
import app.analytics.formatDurationLong
import app.analytics.formatDurationShort
import app.analytics.formatGroupedNumber
import app.analytics.getCurrentLocale
import app.analytics.isFragmentUnavailable
import app.analytics.resolveThemeColor
import app.analytics.tintMenuIcon
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.math.MathUtils
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.Utils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.github.mikephil.charting.data.LineData
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Locale

/**
 * Every listener callback below first returns when isFragmentUnavailable(this) is true, so a
 * result that arrives when the fragment can no longer show it changes no view and starts no
 * further task.
 */
class ChallengeDashboardFragment : Fragment(),
    ChallengePointsStatsTask.PointsStatsListener,
    StepLoadTask.StepsListener,
    ChallengeHistoryTask.HistoryCountListener,
    StreakStatsTask.StreakListener,
    TimeEvolutionChartTask.HistoryListener,
    PlayCountChartTask.PlayCountListener,
    TimePlayedChartTask.TimePlayedListener {

    /**
     * Set from requireActivity() in onCreate before initResources runs; every task, dialog and
     * fragment transaction in this class goes through this activity.
     */
    private lateinit var activityContext: FragmentActivity
    /**
     * Created in initResources before onStart can register it; its only job is to recompute the
     * average-finish message on each time-tick broadcast.
     */
    private lateinit var clockBroadcastReceiver: BroadcastReceiver

    /**
     * Read from the CHALLENGE_ID argument in onCreate; the 0 default only holds until then.
     */
    private var challengeId: Long = 0L
    private var challengeName: String? = null
    private var challengeIcon: String? = null
    /**
     * averageSeconds, recordSeconds and highScore use 0 to mean "not set": the update methods then
     * show the not-set text and hide the matching share button.
     */
    private var averageSeconds: Int = 0
    private var recordSeconds: Int = 0
    private var highScore: Int = 0
    /**
     * Null until onSteps stores the loaded list; startPlay turns it into three step arrays that
     * are parallel by index.
     */
    private var stepList: ArrayList<Step>? = null
    /**
     * Gate for startPlay: taps on the play button do nothing until onSteps has stored the step
     * list.
     */
    private var stepsReady: Boolean = false

    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Internal rather than private because the nested axis formatters read keyFormat, dayFormat
     * and monthFormat through the fragment reference they are given, so a formatter must only be
     * built after initResources has run.
     */
    internal lateinit var keyFormat: SimpleDateFormat
    internal lateinit var dayFormat: SimpleDateFormat
    internal lateinit var monthFormat: SimpleDateFormat
    /**
     * chartTextColor colours the line, the bars, the no-data text and the edit and delete menu
     * icons; chartLabelColor colours the axis labels and the bar values.
     */
    private var chartTextColor: Int = 0
    private var chartLabelColor: Int = 0
    private var chartTypeface: Typeface? = null

    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var dashboardLayout: View
    private lateinit var averageTimeView: TextView
    private lateinit var averageMessageView: TextView
    private lateinit var averageShareView: View
    private lateinit var recordTimeView: TextView
    private lateinit var recordShareView: View
    private lateinit var highScoreView: TextView
    private lateinit var highScoreShareView: View
    private lateinit var progressView: LinearProgressIndicator
    private lateinit var totalTimeCard: View
    private lateinit var totalTimeView: TextView
    private lateinit var timesPlayedView: TextView
    private lateinit var longestStreakView: TextView
    private lateinit var currentStreakView: TextView
    private lateinit var timeEvolutionCard: View
    private lateinit var timeEvolutionChart: LineChart
    private lateinit var playsCard: View
    private lateinit var playsChart: BarChart
    private lateinit var playsSpinner: Spinner
    private lateinit var playsDropdown: View
    private lateinit var timePlayedCard: View
    private lateinit var timePlayedChart: BarChart
    private lateinit var timePlayedSpinner: Spinner
    private lateinit var timePlayedDropdown: View
    private lateinit var premiumCard: View
    private lateinit var premiumButton: View
    private lateinit var fab: View

    private fun hasOngoingChallenge(): Boolean {
        // 0 is the stored default and stands for "no run in progress", so it never matches even if
        // challengeId were still 0.
        val id = sharedPrefs.getLong("PREF_ONGOING_CHALLENGE_ID", 0L)
        // Only a run of this challenge is resumed here; PlayChallengeFragment restores no other.
        return id != 0L && id == challengeId
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_challenge_dashboard, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity must be stored before initResources, which reaches preferences, locale,
        // theme colours and the font through it.
        this.activityContext = requireActivity()
        initResources()

        // requireArguments throws when the fragment was created without arguments; CHALLENGE_NAME
        // and CHALLENGE_ICON may still come back null, while the share methods require both to be
        // non-null.
        val args = requireArguments()
        this.challengeId = args.getLong("CHALLENGE_ID")
        this.challengeName = args.getString("CHALLENGE_NAME")
        this.challengeIcon = args.getString("CHALLENGE_ICON")

        // The listener is bound to this fragment's lifecycle, so results set under the key
        // ResetMarksDialog are delivered only while the fragment is at least started.
        parentFragmentManager.setFragmentResultListener("ResetMarksDialog", this, { _, bundle ->
            val reset = bundle.getBoolean("RESET")
            // A result without RESET, or with false, is ignored. On true the history is archived
            // by a task while the three marks are zeroed at once, without waiting for the task, so
            // the mark views switch to their not-set texts and hide their share buttons. The
            // average message is hidden too, so the minute tick stops rewriting it. Only these
            // mark views change; the progress bar, totals and charts are not reloaded here.
            if(reset) {
                ArchiveHistoryTask(activityContext, challengeId).execute()
                averageSeconds = 0
                recordSeconds = 0
                highScore = 0
                updateAverageTime()
                updateRecordTime()
                updateHighScore()
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every view field is bound in this block, so any code that touches a view may only run
        // after it; the task callbacks qualify because the first task starts at the end of this
        // method.
        mainLayout = view.findViewById(R.id.challenge_dashboard_root_container)
        appBarLayout = view.findViewById(R.id.challenge_dashboard_appbar_layout)
        toolbar = view.findViewById(R.id.challenge_dashboard_toolbar)
        nestedScrollView = view.findViewById(R.id.challenge_dashboard_scroll_view)
        dashboardLayout = view.findViewById(R.id.challenge_dashboard_container)
        averageTimeView = view.findViewById(R.id.challenge_dashboard_average_time)
        averageMessageView = view.findViewById(R.id.challenge_dashboard_average_message)
        averageShareView = view.findViewById(R.id.challenge_dashboard_average_share)
        recordTimeView = view.findViewById(R.id.challenge_dashboard_record_time)
        recordShareView = view.findViewById(R.id.challenge_dashboard_record_share)
        highScoreView = view.findViewById(R.id.challenge_dashboard_high_score)
        highScoreShareView = view.findViewById(R.id.challenge_dashboard_high_score_share)
        progressView = view.findViewById(R.id.challenge_dashboard_progress)
        totalTimeCard = view.findViewById(R.id.challenge_dashboard_total_time_card)
        totalTimeView = view.findViewById(R.id.challenge_dashboard_total_time)
        timesPlayedView = view.findViewById(R.id.challenge_dashboard_times_played)
        longestStreakView = view.findViewById(R.id.challenge_dashboard_longest_streak)
        currentStreakView = view.findViewById(R.id.challenge_dashboard_current_streak)
        timeEvolutionCard = view.findViewById(R.id.challenge_dashboard_time_evolution_card)
        timeEvolutionChart = view.findViewById(R.id.challenge_dashboard_time_evolution_chart)
        playsCard = view.findViewById(R.id.challenge_dashboard_plays_card)
        playsChart = view.findViewById(R.id.challenge_dashboard_plays_chart)
        playsSpinner = view.findViewById(R.id.challenge_dashboard_plays_spinner)
        playsDropdown = view.findViewById(R.id.challenge_dashboard_plays_dropdown)
        timePlayedCard = view.findViewById(R.id.challenge_dashboard_time_played_card)
        timePlayedChart = view.findViewById(R.id.challenge_dashboard_time_played_chart)
        timePlayedSpinner = view.findViewById(R.id.challenge_dashboard_time_played_spinner)
        timePlayedDropdown = view.findViewById(R.id.challenge_dashboard_time_played_dropdown)
        premiumCard = view.findViewById(R.id.challenge_dashboard_premium_card)
        premiumButton = view.findViewById(R.id.challenge_dashboard_premium_button)
        fab = view.findViewById(R.id.challenge_dashboard_play_fab)

        // The root keeps the top, left and right insets as margins but gets no bottom margin. The
        // combined bottom inset of system bars, cutout and keyboard goes into the FAB margin and
        // the content's bottom padding instead, so the scroll content can run behind the
        // navigation bar while its end still clears the FAB. For example, a fab_margin of 16 px
        // and a bottom inset of 48 px give the FAB a 64 px bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime()
            )
            val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = systemBars.top
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = systemBars.left
            layoutParams.rightMargin = systemBars.right
            mainLayout.layoutParams = layoutParams

            val fabParams = fab.layoutParams as ViewGroup.MarginLayoutParams
            // getDimension gives a float pixel size that toInt() truncates, whereas
            // getDimensionPixelSize, used for the padding, rounds.
            val fabMargin = resources.getDimension(R.dimen.fab_margin).toInt()
            fabParams.bottomMargin = fabMargin + systemBars.bottom
            fab.layoutParams = fabParams

            dashboardLayout.setPadding(
                dashboardLayout.paddingLeft,
                dashboardLayout.paddingTop,
                dashboardLayout.paddingRight,
                resources.getDimensionPixelSize(R.dimen.challenge_dashboard_fab_spacing) + systemBars.bottom
            )
            // Returning CONSUMED keeps the insets from reaching child views, so nothing inside
            // applies them a second time.
            WindowInsetsCompat.CONSUMED
        }

        val activity = activityContext as AppCompatActivity
        // The fragment's own toolbar becomes the activity's action bar each time the view is
        // created, titled from the CHALLENGE_NAME argument.
        activity.setSupportActionBar(toolbar)

        val actionBar = activity.supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(challengeName)
            actionBar.setDisplayHomeAsUpEnabled(true)
            // Resource id 0 asks for the theme's default up indicator.
            actionBar.setHomeAsUpIndicator(0)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        // Tied to viewLifecycleOwner at state RESUMED, the menu is shown only while the view is
        // resumed and the provider is dropped with the view, so recreated views do not stack
        // duplicate providers.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_challenge_dashboard, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                val id = menuItem.itemId
                // The up arrow pops the fragment back stack instead of finishing the activity.
                if (id == android.R.id.home) {
                    activityContext.supportFragmentManager.popBackStack()
                    return true
                }
                if (id == R.id.challenge_action_edit) {
                    openEdit()
                    return true
                }
                if (id == R.id.challenge_action_delete) {
                    showDeleteDialog()
                    return true
                }
                if (id == R.id.challenge_action_help) {
                    openHelp()
                    return true
                }
                return false
            }

            // onPrepareMenu runs on every menu preparation, so the uppercase titles and the tints
            // are applied again after each invalidation, not only once after inflation.
            override fun onPrepareMenu(menu: Menu) {
                localizeMenuItems(menu)
                tintMenuIcons(menu)
            }
        }, this.viewLifecycleOwner, Lifecycle.State.RESUMED)

        // The premium state is read once here; the card keeps this visibility until the view is
        // created again.
        updatePremiumVisibility()
        premiumButton.setOnClickListener { _ ->
            openPurchase()
        }
        averageShareView.setOnClickListener { _ ->
            shareAverage()
        }
        recordShareView.setOnClickListener { _ ->
            shareRecord()
        }
        highScoreShareView.setOnClickListener { _ ->
            shareHighScore()
        }
        // startPlay ignores the tap while stepsReady is still false.
        fab.setOnClickListener { _ ->
            startPlay()
        }
        // First link of the load chain: this fragment is passed as listener, and onPointsStats
        // carries the chain on.
        ChallengePointsStatsTask(activityContext, challengeId, this).execute()
    }

    override fun onPointsStats(averageSeconds: Int, recordSeconds: Int, highScore: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        this.averageSeconds = averageSeconds
        this.recordSeconds = recordSeconds
        this.highScore = highScore
        // Order matters here: updateAverageTime must run before formatAverageMessage, because the
        // message is only written while its view is visible and that visibility is set from the
        // new average. With an average of 0 the message view is hidden and formatting is skipped.
        updateAverageTime()
        formatAverageMessage()
        updateRecordTime()
        updateHighScore()
        // Starting the step load only after the marks are stored means a run resumed from onSteps
        // is always given the freshly loaded marks.
        StepLoadTask(activityContext, challengeId, this).execute()
    }

    override fun onSteps(stepList: ArrayList<Step>) {
        if (isFragmentUnavailable(this)) {
            return
        }
        this.stepList = stepList
        stepsReady = true
        // When the stored ongoing-run id equals this challenge, play starts straight away and the
        // history count, statistics and charts are never loaded; otherwise the chain goes on with
        // the history count.
        if (hasOngoingChallenge()) {
            startPlay()
        } else {
            ChallengeHistoryTask(activityContext, challengeId, this).execute()
        }
    }

    override fun onCountLoaded(count: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        // The count is clamped to 0..10 before it reaches the bar, so 14 shows as 10 and a
        // negative count as 0; the true argument animates the change.
        progressView.setProgressCompat(MathUtils.clamp(count, 0, 10), true)
        // Each of these four calls starts one task whose results come back through onStats,
        // onHistory, onCounts and onTimeSums; nothing here orders those callbacks relative to each
        // other.
        loadStatistics()
        loadTimeEvolution()
        setupPlaysChart()
        setupTimePlayedChart()
    }

    override fun onStats(totalSeconds: Int, totalPlayCount: Int, longestStreak: Int, currentStreak: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        // For non-premium users all four fields show the locked placeholder, so the received
        // totals are not displayed at all.
        if (BillingManager.PremiumHelper.isPremium(activityContext)) {
            totalTimeView.text = activityContext.formatDurationLong(totalSeconds)
            timesPlayedView.text = activityContext.formatGroupedNumber(totalPlayCount.toDouble())
            longestStreakView.text = activityContext.formatGroupedNumber(longestStreak.toDouble())
            currentStreakView.text = activityContext.formatGroupedNumber(currentStreak.toDouble())
        } else {
            totalTimeView.text = getString(R.string.stat_value_locked)
            timesPlayedView.text = getString(R.string.stat_value_locked)
            longestStreakView.text = getString(R.string.stat_value_locked)
            currentStreakView.text = getString(R.string.stat_value_locked)
        }
    }

    override fun onHistory(entries: MutableList<Entry>?, dates: MutableList<String>?) {
        if (isFragmentUnavailable(this)) {
            return
        }
        // A null entry list or null date list means there is nothing to plot: the no-data text is
        // the generic message for premium users and the locked text otherwise. Uppercasing with
        // Locale.ROOT keeps the result independent of locale-specific casing rules such as the
        // Turkish dotted i.
        if (entries == null || dates == null) {
            if(BillingManager.PremiumHelper.isPremium(activityContext)) {
                this.timeEvolutionChart.setNoDataText(getString(R.string.chart_no_data_app).uppercase(Locale.ROOT))
            }
            else {
                this.timeEvolutionChart.setNoDataText(getString(R.string.stat_value_locked).uppercase(Locale.ROOT))
            }
            this.timeEvolutionChart.setNoDataTextColor(this.chartTextColor)
            this.timeEvolutionChart.setNoDataTextTypeface(this.chartTypeface)
            // The info paint works in pixels, so the 16 dp size is converted before it is set;
            // invalidate then redraws the chart with the new text.
            this.timeEvolutionChart.getPaint(Chart.PAINT_INFO).setTextSize(Utils.convertDpToPixel(16.0f))
            this.timeEvolutionChart.invalidate()
            return
        }

        val entryCount = entries.size
        val lineDataSet = LineDataSet(entries, null)
        lineDataSet.setColor(this.chartTextColor)
        lineDataSet.setDrawValues(false)
        lineDataSet.setLineWidth(3.0f)
        lineDataSet.setDrawHighlightIndicators(false)

        val lineData = LineData(lineDataSet)

        // Both y axes are hidden, so the chart shows only the line's shape and the x labels, with
        // values left to the markers.
        this.timeEvolutionChart.axisRight.setEnabled(false)
        this.timeEvolutionChart.axisLeft.setEnabled(false)

        val xAxis = this.timeEvolutionChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setTypeface(this.chartTypeface)
        xAxis.setTextColor(this.chartLabelColor)
        xAxis.setTextSize(12.0f)
        // A label count equal to the entry count with granularity 1 aims for one label per x
        // index, and the 0.5 spaces at each end keep the first and last points half a step in from
        // the edges.
        xAxis.setLabelCount(entryCount)
        xAxis.setYOffset(16.0f)
        xAxis.setGranularity(1.0f)
        xAxis.setSpaceMin(0.5f)
        xAxis.setSpaceMax(0.5f)
        // dates runs parallel to entries: label i belongs to entry i, and the formatter maps the x
        // value back to that index.
        xAxis.setValueFormatter(DayAxisFormatter(dates, this))

        val viewPortHandler = this.timeEvolutionChart.viewPortHandler
        val xAxisForRenderer = this.timeEvolutionChart.xAxis
        val leftTransformer = this.timeEvolutionChart.getTransformer(YAxis.AxisDependency.LEFT)
        // The date renderer replaces the default x-axis renderer and is built from this chart's
        // own view port handler, x axis and left transformer.
        this.timeEvolutionChart.setXAxisRenderer(DateXAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))

        this.timeEvolutionChart.legend.setEnabled(false)
        this.timeEvolutionChart.description.setEnabled(false)
        this.timeEvolutionChart.setMinOffset(0.0f)
        this.timeEvolutionChart.setExtraTopOffset(16.0f)
        this.timeEvolutionChart.setExtraBottomOffset(24.0f)
        this.timeEvolutionChart.setDrawBorders(false)
        this.timeEvolutionChart.setDragXEnabled(true)
        this.timeEvolutionChart.setDragYEnabled(false)
        this.timeEvolutionChart.setScaleXEnabled(false)
        this.timeEvolutionChart.setScaleYEnabled(false)
        this.timeEvolutionChart.setPinchZoom(false)
        this.timeEvolutionChart.setDoubleTapToZoomEnabled(false)
        this.timeEvolutionChart.setHighlightPerTapEnabled(false)
        this.timeEvolutionChart.setHighlightPerDragEnabled(false)
        // Markers are drawn at highlighted entries; because tap and drag highlighting are switched
        // off above, the highlights set at the end of this method are not replaced by user
        // touches.
        this.timeEvolutionChart.setMarker(TimeEvolutionChartMarker(activityContext, R.layout.view_chart_marker_challenge_time))
        this.timeEvolutionChart.setHardwareAccelerationEnabled(false)
        this.timeEvolutionChart.setData(lineData)
        // Setting both minimum and maximum to 5 fixes the viewport to five x units, so with more
        // entries the user drags sideways to see the rest. moveViewToX then scrolls to the newest
        // end, x = entryCount - 1, which is 11 for 12 entries.
        this.timeEvolutionChart.setVisibleXRangeMinimum(5.0f)
        this.timeEvolutionChart.setVisibleXRangeMaximum(5.0f)
        this.timeEvolutionChart.moveViewToX((entryCount - 1).toFloat())

        // One Highlight per x index on data set 0, the only data set, so a marker is drawn above
        // every point at once instead of on tap.
        val highlights = Array(entryCount) { i -> Highlight(i.toFloat(), 0, 0) }
        this.timeEvolutionChart.highlightValues(highlights)
    }

    override fun onCounts(counts: List<BarEntry>?, labels: List<String>?, groupingMode: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        if (counts == null || labels == null) {
            if(BillingManager.PremiumHelper.isPremium(activityContext)) {
                this.playsChart.setNoDataText(getString(R.string.chart_no_data_app).uppercase(Locale.ROOT))
            }
            else {
                this.playsChart.setNoDataText(getString(R.string.stat_value_locked).uppercase(Locale.ROOT))
            }
            this.playsChart.setNoDataTextColor(this.chartTextColor)
            this.playsChart.setNoDataTextTypeface(this.chartTypeface)
            this.playsChart.getPaint(Chart.PAINT_INFO).setTextSize(Utils.convertDpToPixel(16.0f))
            this.playsChart.invalidate()
            return
        }

        // counts and labels are read as parallel lists: the label for bar i is labels[i], looked
        // up by the axis formatters below through the bar's x value.
        val entryCount = counts.size
        val barDataSet = BarDataSet(counts, null)
        barDataSet.setColor(this.chartTextColor)
        // A highlight alpha of 0 makes a highlighted bar look the same as any other.
        barDataSet.setHighLightAlpha(0)
        barDataSet.setDrawValues(true)
        barDataSet.setValueTextSize(12.0f)
        barDataSet.setValueTextColor(this.chartLabelColor)
        barDataSet.setValueTypeface(this.chartTypeface)
        // The premium flag is read once when this formatter is made and then used for every bar
        // value. Premium users see whole counts, so 3.0f shows as "3"; others see the locked text
        // in place of every number.
        barDataSet.setValueFormatter(object : ValueFormatter() {
            private val premium = BillingManager.PremiumHelper.isPremium(activityContext)
            override fun getFormattedValue(value: Float): String {
                if (premium) {
                    return value.toInt().toString().uppercase()
                }
                else {
                    return getString(R.string.stat_value_locked).uppercase(Locale.ROOT)
                }
            }
        })

        val barData = BarData(barDataSet)
        // A bar width of 0.3 of an x unit, the 0.3 spaces at both ends and setFitBars(true) keep
        // the first and last bars fully inside the chart.
        barData.setBarWidth(0.3f)

        this.playsChart.axisRight.setEnabled(false)
        this.playsChart.axisLeft.setEnabled(false)
        // The axis minimum of 0 keeps bars starting from zero even though the axis itself is not
        // drawn.
        this.playsChart.axisLeft.setAxisMinimum(0.0f)

        val xAxis = this.playsChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setTypeface(this.chartTypeface)
        xAxis.setTextColor(this.chartLabelColor)
        xAxis.setTextSize(12.0f)
        xAxis.setLabelCount(entryCount)
        xAxis.setYOffset(16.0f)
        xAxis.setGranularity(1.0f)
        xAxis.setSpaceMin(0.3f)
        xAxis.setSpaceMax(0.3f)

        // Grouping 0 reads the labels as yyyyMM month keys and shows month names with the date
        // renderer; grouping 1 shows the labels as given with the stock renderer. Any other value
        // matches neither branch, and whatever formatter and renderer an earlier load set stay in
        // place.
        if (groupingMode == 0) {
            xAxis.setValueFormatter(MonthAxisFormatter(labels, this))
            val viewPortHandler = this.playsChart.viewPortHandler
            val xAxisForRenderer = this.playsChart.xAxis
            val leftTransformer = this.playsChart.getTransformer(YAxis.AxisDependency.LEFT)
            this.playsChart.setXAxisRenderer(DateXAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))
        } else if (groupingMode == 1) {
            xAxis.setValueFormatter(IndexAxisFormatter(labels))
            val viewPortHandler = this.playsChart.viewPortHandler
            val xAxisForRenderer = this.playsChart.xAxis
            val leftTransformer = this.playsChart.getTransformer(YAxis.AxisDependency.LEFT)
            this.playsChart.setXAxisRenderer(XAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))
        }

        this.playsChart.setFitBars(true)
        this.playsChart.legend.setEnabled(false)
        this.playsChart.description.setEnabled(false)
        this.playsChart.setMinOffset(0.0f)
        this.playsChart.setExtraTopOffset(16.0f)
        this.playsChart.setExtraBottomOffset(24.0f)
        this.playsChart.setDrawBorders(false)
        this.playsChart.setDragXEnabled(true)
        this.playsChart.setDragYEnabled(false)
        this.playsChart.setScaleXEnabled(false)
        this.playsChart.setScaleYEnabled(false)
        this.playsChart.setPinchZoom(false)
        this.playsChart.setDoubleTapToZoomEnabled(false)
        this.playsChart.setHighlightPerTapEnabled(false)
        this.playsChart.setHighlightPerDragEnabled(false)
        this.playsChart.setHardwareAccelerationEnabled(false)
        this.playsChart.setData(barData)
        this.playsChart.setVisibleXRangeMinimum(5.0f)
        this.playsChart.setVisibleXRangeMaximum(5.0f)
        // As with the time-evolution chart, five bars are visible at a time and the view is
        // scrolled to the last one.
        this.playsChart.moveViewToX((entryCount - 1).toFloat())
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT < 33) {
            // The system sends TIME_TICK once a minute, so while the fragment is started the
            // "finishes at" message keeps following the clock. From API 33 the receiver is
            // registered with RECEIVER_NOT_EXPORTED.
            activityContext.registerReceiver(clockBroadcastReceiver, IntentFilter("android.intent.action.TIME_TICK"))
        } else {
            activityContext.registerReceiver(
                clockBroadcastReceiver,
                IntentFilter("android.intent.action.TIME_TICK"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * This undoes the registration made in onStart. The two must stay paired, because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    override fun onStop() {
        activityContext.unregisterReceiver(clockBroadcastReceiver)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The lift target is set again on every resume, so after the fragment returns the app
        // bar's lifted state follows nestedScrollView.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    override fun onTimeSums(entries: List<BarEntry>?, labels: List<String>?, groupingMode: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        if (entries == null || labels == null) {
            if(BillingManager.PremiumHelper.isPremium(activityContext)) {
                this.timePlayedChart.setNoDataText(getString(R.string.chart_no_data_app).uppercase(Locale.ROOT))
            }
            else {
                this.timePlayedChart.setNoDataText(getString(R.string.stat_value_locked).uppercase(Locale.ROOT))
            }
            this.timePlayedChart.setNoDataTextColor(this.chartTextColor)
            this.timePlayedChart.setNoDataTextTypeface(this.chartTypeface)
            this.timePlayedChart.getPaint(Chart.PAINT_INFO).setTextSize(Utils.convertDpToPixel(16.0f))
            this.timePlayedChart.invalidate()
            return
        }

        // entries and labels are parallel lists as in onCounts; the bar values here are seconds
        // played.
        val entryCount = entries.size
        val barDataSet = BarDataSet(entries, null)
        barDataSet.setColor(this.chartTextColor)
        barDataSet.setHighLightAlpha(0)
        barDataSet.setDrawValues(true)
        barDataSet.setValueTextSize(12.0f)
        barDataSet.setValueTextColor(this.chartLabelColor)
        barDataSet.setValueTypeface(this.chartTypeface)
        // Premium values are formatted as short durations after truncation to whole seconds, so
        // 90.6f is formatted as 90 seconds; the flag is read once when the formatter is made, as
        // in onCounts.
        barDataSet.setValueFormatter(object : ValueFormatter() {
            private val premium = BillingManager.PremiumHelper.isPremium(activityContext)
            override fun getFormattedValue(value: Float): String {
                if (premium) {
                    return activityContext.formatDurationShort(value.toInt()).uppercase(Locale.ROOT)
                }
                else {
                    return getString(R.string.stat_value_locked).uppercase(Locale.ROOT)
                }
            }
        })

        val barData = BarData(barDataSet)
        barData.setBarWidth(0.3f)

        this.timePlayedChart.axisRight.setEnabled(false)
        this.timePlayedChart.axisLeft.setEnabled(false)
        this.timePlayedChart.axisLeft.setAxisMinimum(0.0f)

        val xAxis = this.timePlayedChart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawAxisLine(false)
        xAxis.setDrawGridLines(false)
        xAxis.setTypeface(this.chartTypeface)
        xAxis.setTextColor(this.chartLabelColor)
        xAxis.setTextSize(12.0f)
        xAxis.setLabelCount(entryCount)
        xAxis.setYOffset(16.0f)
        xAxis.setGranularity(1.0f)
        xAxis.setSpaceMin(0.3f)
        xAxis.setSpaceMax(0.3f)

        // In grouping 0 the time-played labels include the two-digit year, for example "Mar 24",
        // where the plays chart shows the month alone; grouping 1 shows the raw labels.
        if (groupingMode == 0) {
            xAxis.setValueFormatter(MonthYearAxisFormatter(labels, this))
            val viewPortHandler = this.timePlayedChart.viewPortHandler
            val xAxisForRenderer = this.timePlayedChart.xAxis
            val leftTransformer = this.timePlayedChart.getTransformer(YAxis.AxisDependency.LEFT)
            this.timePlayedChart.setXAxisRenderer(DateXAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))
        } else if (groupingMode == 1) {
            xAxis.setValueFormatter(IndexFallbackAxisFormatter(labels))
            val viewPortHandler = this.timePlayedChart.viewPortHandler
            val xAxisForRenderer = this.timePlayedChart.xAxis
            val leftTransformer = this.timePlayedChart.getTransformer(YAxis.AxisDependency.LEFT)
            this.timePlayedChart.setXAxisRenderer(XAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))
        }

        this.timePlayedChart.setFitBars(true)
        this.timePlayedChart.legend.setEnabled(false)
        this.timePlayedChart.description.setEnabled(false)
        this.timePlayedChart.setMinOffset(0.0f)
        this.timePlayedChart.setExtraTopOffset(16.0f)
        this.timePlayedChart.setExtraBottomOffset(24.0f)
        this.timePlayedChart.setDrawBorders(false)
        this.timePlayedChart.setDragXEnabled(true)
        this.timePlayedChart.setDragYEnabled(false)
        this.timePlayedChart.setScaleXEnabled(false)
        this.timePlayedChart.setScaleYEnabled(false)
        this.timePlayedChart.setPinchZoom(false)
        this.timePlayedChart.setDoubleTapToZoomEnabled(false)
        this.timePlayedChart.setHighlightPerTapEnabled(false)
        this.timePlayedChart.setHighlightPerDragEnabled(false)
        this.timePlayedChart.setHardwareAccelerationEnabled(false)
        this.timePlayedChart.setData(barData)
        this.timePlayedChart.setVisibleXRangeMinimum(5.0f)
        this.timePlayedChart.setVisibleXRangeMaximum(5.0f)
        this.timePlayedChart.moveViewToX((entryCount - 1).toFloat())
    }

    /**
     * This runs before the arguments are read and before any view exists. It has to create the
     * receiver here, because onStart registers it and onStop unregisters it, and neither checks whether it
     * was initialised.
     */
    private fun initResources() {
        // The receiver only refreshes the message, so a tick while the average is unset changes
        // nothing.
        this.clockBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshAverageMessage()
            }
        }

        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        // keyFormat uses a fixed pattern with Locale.ENGLISH, so date keys parse the same under
        // every device locale; "202403051430" would parse to 5 March 2024, 14:30.
        this.keyFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)

        // getBestDateTimePattern reorders the "MMM d" and "MMM" skeletons for the current locale,
        // for example putting the day first where that is usual, so dayFormat and monthFormat
        // follow local conventions while keyFormat does not.
        val dayBestPattern = DateFormat.getBestDateTimePattern(activityContext.getCurrentLocale(), "MMM d")
        this.dayFormat = SimpleDateFormat(dayBestPattern, activityContext.getCurrentLocale())

        val monthBestPattern = DateFormat.getBestDateTimePattern(activityContext.getCurrentLocale(), "MMM")
        this.monthFormat = SimpleDateFormat(monthBestPattern, activityContext.getCurrentLocale())

        // Colours and the font are resolved once per onCreate and reused by every chart setup and
        // menu tint afterwards.
        this.chartTextColor = activityContext.resolveThemeColor(R.attr.textColorDismiss)
        this.chartLabelColor = activityContext.resolveThemeColor(R.attr.textColorSecondary)
        this.chartTypeface = ResourcesCompat.getFont(activityContext, R.font.rubik_regular)
    }

    private fun updatePremiumVisibility() {
        // Premium users never see the upgrade card; everyone else sees it with the purchase button
        // wired in onViewCreated.
        premiumCard.visibility = if (BillingManager.PremiumHelper.isPremium(activityContext)) View.GONE else View.VISIBLE
    }

    /**
     * Besides the time text, this sets the visibility that formatAverageMessage checks, so the
     * message is only ever written for a nonzero average.
     */
    private fun updateAverageTime() {
        if (averageSeconds == 0) {
            averageTimeView.setText(R.string.challenge_time_not_set)
            averageMessageView.visibility = View.GONE
            averageShareView.visibility = View.GONE
        } else {
            averageTimeView.text = activityContext.formatDurationLong(averageSeconds)
            averageMessageView.visibility = View.VISIBLE
            averageShareView.visibility = View.VISIBLE
        }
    }

    private fun updateRecordTime() {
        if (recordSeconds == 0) {
            recordTimeView.setText(R.string.challenge_record_not_set)
            recordShareView.visibility = View.GONE
        } else {
            recordTimeView.text = activityContext.formatDurationLong(recordSeconds)
            recordShareView.visibility = View.VISIBLE
        }
    }

    private fun updateHighScore() {
        if (highScore == 0) {
            highScoreView.setText(R.string.challenge_points_not_set)
            highScoreShareView.visibility = View.GONE
        } else {
            // The localized points format is filled through String.format with the grouped form of
            // the score.
            highScoreView.text = getString(R.string.challenge_points_format).format(activityContext.formatGroupedNumber(highScore.toDouble()))
            highScoreShareView.visibility = View.VISIBLE
        }
    }

    /**
     * Reached from the time-tick receiver; it does the same work as the call made in
     * onPointsStats.
     */
    private fun refreshAverageMessage() {
        formatAverageMessage()
    }

    private fun formatAverageMessage() {
        if (averageMessageView.visibility == View.VISIBLE) {
            // The message names the clock time a run started now would end on average. At 14:05
            // with averageSeconds 600 it shows 14:15, and LocalDateTime carries over midnight, so
            // 23:55 plus 900 s shows 00:10. Only hour and minute are passed on, so seconds are
            // dropped.
            val targetTime = LocalDateTime.now().plusSeconds(averageSeconds.toLong())
            val timeStr = TimeFormatter.formatTime(activityContext, targetTime.hour, targetTime.minute)
            averageMessageView.text = getString(R.string.challenge_average_message).format(timeStr)
        }
    }

    private fun loadStatistics() {
        // Each call starts a new task; onStats receives its results.
        StreakStatsTask(activityContext, challengeId, this).execute()
    }

    private fun loadTimeEvolution() {
        // Each call starts a new task; onHistory receives its results.
        TimeEvolutionChartTask(activityContext, challengeId, this).execute()
    }

    private fun shareAverage() {
        AnalyticsLogger.logShare(activityContext, "average_step_1")
        // The text shown in the view is shared, not the raw seconds, so it carries the same
        // formatting the user sees. The numbers 1, 2 and 3 differ per share method and go with the
        // matching view's text; name and icon must be non-null here.
        val dialog = ShareChallengeDialog.newInstance(1, this.challengeName!!, this.challengeIcon!!, averageTimeView.text.toString())
        dialog.show(activityContext.supportFragmentManager, "ShareMarkDialog")
    }

    private fun shareRecord() {
        AnalyticsLogger.logShare(activityContext, "record_step_1")
        val dialog = ShareChallengeDialog.newInstance(2, this.challengeName!!, this.challengeIcon!!, recordTimeView.text.toString())
        dialog.show(activityContext.supportFragmentManager, "ShareMarkDialog")
    }

    private fun shareHighScore() {
        AnalyticsLogger.logShare(activityContext, "score_step_1")
        val dialog = ShareChallengeDialog.newInstance(3, this.challengeName!!, this.challengeIcon!!, highScoreView.text.toString())
        dialog.show(activityContext.supportFragmentManager, "ShareMarkDialog")
    }

    /**
     * The chart loads at once with the saved grouping; then the spinner is set to that same saved
     * position before the listener is installed. The listener compares each selection with the
     * stored value, so the callback for the restored selection starts no second load, and only a
     * real change writes the new position and reloads. onCountLoaded reaching this again replaces
     * the listener rather than adding one, and the dropdown view simply opens the spinner.
     */
    private fun setupPlaysChart() {
        PlayCountChartTask(activityContext, challengeId, this).execute()

        playsSpinner.setSelection(sharedPrefs.getInt("PREF_CHART_GROUPING_PLAYS", 0))
        playsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == sharedPrefs.getInt("PREF_CHART_GROUPING_PLAYS", 0)) return
                sharedPrefs.edit().putInt("PREF_CHART_GROUPING_PLAYS", position).apply()
                PlayCountChartTask(activityContext, challengeId, this@ChallengeDashboardFragment).execute()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        playsDropdown.setOnClickListener { playsSpinner.performClick() }
    }

    /**
     * Same pattern as setupPlaysChart, with its own preference key, so the two charts keep their
     * groupings separately.
     */
    private fun setupTimePlayedChart() {
        TimePlayedChartTask(activityContext, challengeId, this).execute()

        timePlayedSpinner.setSelection(sharedPrefs.getInt("PREF_CHART_GROUPING_TIME_PLAYED", 0))
        timePlayedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == sharedPrefs.getInt("PREF_CHART_GROUPING_TIME_PLAYED", 0)) return
                sharedPrefs.edit().putInt("PREF_CHART_GROUPING_TIME_PLAYED", position).apply()
                TimePlayedChartTask(activityContext, challengeId, this@ChallengeDashboardFragment).execute()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        timePlayedDropdown.setOnClickListener { timePlayedSpinner.performClick() }
    }

    /**
     * Each title is set only when inflation produced that item, and is uppercased with Locale.ROOT
     * so the casing does not depend on the device locale.
     */
    private fun localizeMenuItems(menu: Menu) {
        val editItem = menu.findItem(R.id.challenge_action_edit)
        if (editItem != null) {
            val label = getString(R.string.action_edit).uppercase(Locale.ROOT)
            editItem.setTitle(label)
        }
        val deleteItem = menu.findItem(R.id.challenge_action_delete)
        if (deleteItem != null) {
            val label = getString(R.string.action_delete_challenge).uppercase(Locale.ROOT)
            deleteItem.setTitle(label)
        }
        val helpItem = menu.findItem(R.id.challenge_action_help)
        if (helpItem != null) {
            val label = getString(R.string.action_help).uppercase(Locale.ROOT)
            helpItem.setTitle(label)
        }
    }

    private fun tintMenuIcons(menu: Menu) {
        // Only edit and delete are tinted; the help item keeps its inflated appearance.
        menu.tintMenuIcon(R.id.challenge_action_edit, this.chartTextColor)
        menu.tintMenuIcon(R.id.challenge_action_delete, this.chartTextColor)
    }

    private fun openEdit() {
        // This dashboard is popped first and the edit fragment then replaces the container. Both
        // operations are queued on the same manager and run in that order, so leaving the editor
        // goes back past the dashboard.
        activityContext.supportFragmentManager.popBackStack()
        val editFragment = ChallengeEditFragment()
        val args = bundleOf(
            "MODE" to ChallengeEditFragment.MODE_EDIT,
            "CHALLENGE_ID" to challengeId
        )
        editFragment.arguments = args
        activityContext.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, editFragment, "ChallengeEditFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Public so that it can be called from outside this class; it starts the delete task and
     * leaves the dashboard at once, without waiting for the task to finish.
     */
    fun deleteChallenge(id: Long) {
        ChallengeDeleteTask(activityContext, id).execute()
        activityContext.supportFragmentManager.popBackStack()
    }

    fun cancelDelete() {}

    private fun showDeleteDialog() {
        // The dialog is shown on the activity's fragment manager and is given this fragment's tag
        // name, the challenge id and -1.
        val dialog = ChallengeDeleteDialogFragment.newInstance("ChallengeDashboardFragment", challengeId, -1)
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun openHelp() {
        // Results set under the key ResetMarksDialog are handled by the listener registered in
        // onCreate.
        val dialog = ResetMarksDialog()
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun openPurchase() {
        // The paywall replaces the dashboard and is on the back stack, so Back returns here and
        // onViewCreated runs again, rereading the premium state.
        activityContext.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, PaywallFragment.newInstance(false), "PurchaseFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun startPlay() {
        if (!stepsReady) {
            return
        }
        // Only reached once the step list is stored, which happens before any early resume in
        // onSteps, so the step arrays below are built from loaded data.
        AnalyticsLogger.logAction(activityContext, "challenge_play")

        val playFragment = PlayChallengeFragment()
        // The first three keys match the ones onCreate reads, and the three step arrays are
        // parallel by index. Each step array is null when the list is empty.
        val args = bundleOf(
            "CHALLENGE_ID" to challengeId,
            "CHALLENGE_NAME" to challengeName,
            "CHALLENGE_ICON" to challengeIcon,
            "AVERAGE_TIME" to averageSeconds,
            "RECORD_TIME" to recordSeconds,
            "HIGH_SCORE" to highScore,
            "STEP_NAMES" to collectStepNames(),
            "STEP_ICONS" to collectStepIcons(),
            "STEP_SECONDS" to collectStepSeconds()
        )
        playFragment.arguments = args

        activityContext.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.container, playFragment, "PlayChallengeFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Returns null for a null or empty list. A null name becomes "" so there is still one slot per
     * step and indexes stay aligned with icons and seconds: steps named A, null and C give ["A",
     * "", "C"].
     */
    private fun collectStepNames(): Array<String>? {
        val list = stepList
        if (list.isNullOrEmpty()) {
            return null
        }
        return Array(list.size) { i -> list[i].name ?: "" }
    }

    /**
     * Same rule as collectStepNames: one entry per step, with "" for a missing icon and null for
     * an empty list.
     */
    private fun collectStepIcons(): Array<String>? {
        val list = stepList
        if (list.isNullOrEmpty()) {
            return null
        }
        return Array(list.size) { i -> list[i].icon ?: "" }
    }

    /**
     * Copies the seconds of each step unchanged, in list order; null for an empty list.
     */
    private fun collectStepSeconds(): IntArray? {
        val list = stepList
        if (list.isNullOrEmpty()) {
            return null
        }
        return IntArray(list.size) { i -> list[i].seconds }
    }

    /**
     * Built from date keys that run parallel to the chart entries. Each key is parsed once in
     * init, and its day, month and two-digit year strings are cached by key, so getFormattedValue
     * only does lookups.
     */
    class DayAxisFormatter(dates: List<String>, fragment: ChallengeDashboardFragment) : ValueFormatter() {
        private val dateKeys = dates
        private val daysByKey = HashMap<String, String>()
        private val monthsByKey = HashMap<String, String>()
        private val yearsByKey = HashMap<String, String>()
        private val isSameYear: Boolean

        init {
            val keyFormat = fragment.keyFormat
            val dayFormat = fragment.dayFormat
            val monthFormat = fragment.monthFormat
            // The two-digit year is formatted with Locale.ENGLISH, so the digits do not change
            // with the device locale.
            val yearFormat = SimpleDateFormat("yy", Locale.ENGLISH)

            for (dateKey in dates) {
                try {
                    val date = keyFormat.parse(dateKey)
                    daysByKey.put(dateKey, dayFormat.format(date))
                    monthsByKey.put(dateKey, monthFormat.format(date))
                    yearsByKey.put(dateKey, yearFormat.format(date))
                } catch (ignored: ParseException) {
                }
            }
            // Days alone are shown while every entry falls into the same year
            isSameYear = yearsByKey.values.toSet().size <= 1
        }

        override fun getFormattedValue(value: Float): String {
            // toInt() truncates the x value, so 2.7 maps to index 2, and an index outside the key
            // list yields an empty label.
            val index = value.toInt()
            if (index >= 0 && index < dateKeys.size) {
                val key = dateKeys[index]
                // With every key in 2024, labels look like "Mar 5"; with a mix of 2023 and 2024
                // they become "Dec 23" and "Mar 24". When no key parsed, the year set is empty,
                // isSameYear is true, and every label falls back to its raw key.
                if (isSameYear) {
                    val day = daysByKey[key]
                    if (day != null) return day
                    return dateKeys[index]
                }
                var year = yearsByKey.get(key)
                if (year == null) {
                    year = dateKeys[index]
                }
                var month = monthsByKey.get(key)
                if (month == null) {
                    month = dateKeys[index]
                }
                return "$month $year"
            }
            return ""
        }
    }

    /**
     * Labels month-grouped bars by month name alone; "202403" becomes "Mar" under an English
     * locale, and a key that does not parse is shown raw.
     */
    class MonthAxisFormatter(months: List<String>, fragment: ChallengeDashboardFragment) : ValueFormatter() {
        private val monthKeys = months
        private val monthNames = HashMap<String, String>()

        init {
            val keyFormat = fragment.keyFormat
            val monthFormat = fragment.monthFormat
            for (monthKey in months) {
                try {
                    // The keys are yyyyMM; day 01 at 00:00 completes them to the yyyyMMddHHmm pattern.
                    val date = keyFormat.parse("${monthKey}010000")
                    monthNames.put(monthKey, monthFormat.format(date))
                } catch (ignored: ParseException) {
                }
            }
        }

        override fun getFormattedValue(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < monthKeys.size) {
                val key = monthKeys[index]
                // Same index rule as DayAxisFormatter: the x value is truncated and out-of-range
                // indexes give "".
                return monthNames[key] ?: monthKeys[index]
            }
            return ""
        }
    }

    /**
     * Like MonthAxisFormatter but appends the two-digit year: "202403" becomes "Mar 24" under an
     * English locale. Each label is built once in init, and a key that does not parse is shown
     * raw.
     */
    class MonthYearAxisFormatter(months: List<String>, fragment: ChallengeDashboardFragment) : ValueFormatter() {
        private val monthKeys = months
        private val labelsByKey = HashMap<String, String>()

        init {
            val keyFormat = fragment.keyFormat
            val monthFormat = fragment.monthFormat
            val yearFormat = SimpleDateFormat("yy", Locale.ENGLISH)
            for (monthKey in months) {
                try {
                    // The keys are yyyyMM; day 01 at 00:00 completes them to the yyyyMMddHHmm pattern.
                    val date = keyFormat.parse("${monthKey}010000")
                    labelsByKey.put(monthKey, "${monthFormat.format(date)} ${yearFormat.format(date)}")
                } catch (ignored: ParseException) {
                }
            }
        }

        override fun getFormattedValue(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < monthKeys.size) {
                val key = monthKeys[index]
                // Same index rule as the other formatters: the x value is truncated and
                // out-of-range indexes give "".
                return labelsByKey[key] ?: monthKeys[index]
            }
            return ""
        }
    }

    /**
     * Shows labels verbatim, by the x value truncated to an index; with three labels, x = 3.0 is
     * out of range and gives "".
     */
    class IndexAxisFormatter(labels: List<String>) : ValueFormatter() {
        private val labelList = labels
        override fun getFormattedValue(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < labelList.size) {
                return labelList[index]
            }
            return ""
        }
    }

    /**
     * Shows labels verbatim, by the truncated x value, and gives "" outside the list, exactly as
     * IndexAxisFormatter does; it serves the time-played chart's grouping 1.
     */
    class IndexFallbackAxisFormatter(labels: List<String>) : ValueFormatter() {
        private val labelList = labels
        override fun getFormattedValue(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < labelList.size) {
                return labelList[index]
            }
            return ""
        }
    }
}
