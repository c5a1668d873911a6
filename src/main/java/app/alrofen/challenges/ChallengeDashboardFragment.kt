package app.alrofen.challenges

import L.C_2
import L.D0_2
import L.c0_2
import app.alrofen.ui.TimeEvolutionChartMarker
import chart.DateXAxisRenderer
import app.alrofen.challenge.ArchiveHistoryTask
import app.alrofen.challenge.ChallengeDeleteTask
import play.PlayChallengeFragment
import app.alrofen.challenge.ResetMarksDialog
import app.alrofen.challenge.Step
import app.premium.BillingManager
import app.premium.PaywallFragment
import app.analytics.AnalyticsLogger
import app.analytics.TimeFormatter
import util.formatDurationLong
import util.formatDurationShort
import util.formatGroupedNumber
import util.getCurrentLocale
import util.isFragmentUnavailable
import util.resolveThemeColor
import util.tintMenuIcon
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
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.progressindicator.LinearProgressIndicator
import g1.n_2
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Locale

/**
 * Loads run in a fixed chain. Points stats lead to steps, steps lead to the history count, and the
 * history count starts the streak, time-evolution, plays and time-played loads. Each callback
 * first checks isFragmentUnavailable, so a result that arrives after the fragment has gone is
 * dropped.
 */
class ChallengeDashboardFragment : Fragment(),
    ChallengePointsStatsTask.PointsStatsListener,
    StepLoadTask.StepsListener,
    ChallengeHistoryTask.HistoryCountListener,
    StreakStatsTask.StreakListener,
    ChallengeHistoryTask2.HistoryListener,
    PlayCountChartTask.PlayCountListener,
    TimePlayedChartTask.TimePlayedListener {

    private lateinit var activityContext: FragmentActivity
    private lateinit var clockBroadcastReceiver: BroadcastReceiver

    private var challengeId: Long = 0L
    private var challengeName: String? = null
    private var challengeIcon: String? = null
    private var averageSeconds: Int = 0
    private var recordSeconds: Int = 0
    private var highScore: Int = 0
    /**
     * This stays null until onSteps runs. stepsReady records that it has been set.
     */
    private var stepList: ArrayList<Step>? = null
    private var stepsReady: Boolean = false

    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var keyFormat: SimpleDateFormat
    private lateinit var dayFormat: SimpleDateFormat
    private lateinit var monthFormat: SimpleDateFormat
    /**
     * Besides the charts, this colour is also used to tint the menu icons.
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

    /**
     * A stored id of 0 means no challenge is in progress.
     */
    private fun hasOngoingChallenge(): Boolean {
        val id = sharedPrefs.getLong("PREF_ONGOING_CHALLENGE_ID", 0L)
        return id != 0L
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_challenge_dashboard, container, false)
        return root
    }

    override fun S0(savedInstanceState: Bundle?) {
        super.S0(savedInstanceState)
        val context = requireActivity()
        this.activityContext = context
        initResources()

        val args = requireArguments()
        this.challengeId = args.getLong("CHALLENGE_ID")
        this.challengeName = args.getString("CHALLENGE_NAME")
        this.challengeIcon = args.getString("CHALLENGE_ICON")

        // A confirmed reset archives the history and zeroes the three marks in memory without
        // reloading them. updateAverageTime then hides the message and share views, because the
        // average is now 0.
        i0().setFragmentResultListener("ResetMarksDialog", this, { _, bundle ->
            val reset = bundle.getBoolean("RESET")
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

        // The top, left and right insets become margins of the root, and its bottom margin is held
        // at 0. The fourth inset component is added to the FAB's bottom margin and to the
        // dashboard's bottom padding instead, so content can scroll behind the bottom bar and
        // still clear it.
        c0_2.D0(mainLayout) { _, windowInsets ->
            val systemBars = windowInsets.f(
                D0_2.l_2.e() or
                D0_2.l_2.a() or
                D0_2.l_2.b()
            )
            val layoutParams = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = systemBars.b
            layoutParams.bottomMargin = 0
            layoutParams.leftMargin = systemBars.a
            layoutParams.rightMargin = systemBars.c
            mainLayout.layoutParams = layoutParams

            val fabParams = fab.layoutParams as ViewGroup.MarginLayoutParams
            val fabMargin = resources.getDimension(R.dimen.fab_margin).toInt()
            fabMargin.let { base ->
                fabParams.bottomMargin = base + systemBars.d
            }
            fab.layoutParams = fabParams

            // The bottom padding is the FAB spacing plus that inset, so the last card is never
            // hidden under the FAB. The other paddings are kept as they are.
            dashboardLayout.setPadding(
                dashboardLayout.paddingLeft,
                dashboardLayout.paddingTop,
                dashboardLayout.paddingRight,
                resources.getDimensionPixelSize(R.dimen.challenge_dashboard_fab_spacing) + systemBars.d
            )
            D0_2.b
        }

        val activity = activityContext as AppCompatActivity
        activity.setSupportActionBar(toolbar)

        val actionBar = (activityContext as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.y(challengeName)
            actionBar.s(true)
            actionBar.t(0)
            actionBar.v(true)
        }

        // The provider is tied to the view's lifecycle and the RESUMED state. Its items are
        // present only while the view is resumed, and it is dropped with the view, so no explicit
        // removal is needed.
        activityContext.addMenuProvider(object : C_2 {
            override fun c(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_challenge_dashboard, menu)
            }

            override fun a(menuItem: MenuItem): Boolean {
                val id = menuItem.itemId
                if (id == android.R.id.home) {
                    activityContext.supportFragmentManager.g1()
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
                // Any item other than these four returns false, so other providers can still
                // handle it.
                return false
            }

            override fun d(menu: Menu) {
                localizeMenuItems(menu)
                tintMenuIcons(menu)
            }
        }, this.viewLifecycleOwner, Lifecycle.State.RESUMED)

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
        fab.setOnClickListener { _ ->
            startPlay()
        }
        // Only the first task of the chain starts here. Every later load is triggered from a
        // callback.
        ChallengePointsStatsTask(activityContext, challengeId, this).execute()
    }

    /**
     * The marks are stored before the steps load, because startPlay copies them into the play
     * arguments. updateAverageTime must run before formatAverageMessage, since it sets the
     * visibility that formatAverageMessage checks.
     */
    override fun onPointsStats(averageSeconds: Int, recordSeconds: Int, highScore: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        this.averageSeconds = averageSeconds
        this.recordSeconds = recordSeconds
        this.highScore = highScore
        updateAverageTime()
        formatAverageMessage()
        updateRecordTime()
        updateHighScore()
        StepLoadTask(activityContext, challengeId, this).execute()
    }

    /**
     * stepsReady unlocks startPlay. If a challenge is in progress, play opens at once and the
     * history and chart chain is never started.
     */
    override fun onSteps(stepList: ArrayList<Step>) {
        if (isFragmentUnavailable(this)) {
            return
        }
        this.stepList = stepList
        stepsReady = true
        if (hasOngoingChallenge()) {
            startPlay()
        } else {
            ChallengeHistoryTask(activityContext, challengeId, this).execute()
        }
    }

    /**
     * All four later loads hang off this one callback, so they happen once for each history-count
     * result.
     */
    override fun onCountLoaded(percent: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        progressView.setProgressCompat(a4.d_2.f(percent, 0, 10), true)
        loadStatistics()
        loadTimeEvolution()
        setupPlaysChart()
        setupTimePlayedChart()
    }

    /**
     * The values are fetched whatever the premium state. A non-premium user sees the locked
     * placeholder in all four fields.
     */
    override fun onStats(totalTotal: Int, totalPlayCount: Int, longestStreak: Int, currentStreak: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        if (BillingManager.Companion.isPremium(activityContext)) {
            totalTimeView.text = formatDurationLong(activityContext, totalTotal)
            timesPlayedView.text = formatGroupedNumber(activityContext, totalPlayCount)
            longestStreakView.text = formatGroupedNumber(activityContext, longestStreak)
            currentStreakView.text = formatGroupedNumber(activityContext, currentStreak)
        } else {
            totalTimeView.text = getString(R.string.stat_value_locked)
            timesPlayedView.text = getString(R.string.stat_value_locked)
            longestStreakView.text = getString(R.string.stat_value_locked)
            currentStreakView.text = getString(R.string.stat_value_locked)
        }
    }

    /**
     * A null value list or a null label list means there is nothing to plot. Premium users see the
     * no-data text, and everyone else sees the locked text, uppercased with Locale.ROOT.
     */
    override fun onHistory(list: List<Float>?, list2: List<String>?) {
        if (isFragmentUnavailable(this)) {
            return
        }
        if (list == null || list2 == null) {
            if(BillingManager.Companion.isPremium(activityContext)) {
                this.timeEvolutionChart.setNoDataText(getString(R.string.chart_no_data_app).uppercase(Locale.ROOT))
            }
            else {
                this.timeEvolutionChart.setNoDataText(getString(R.string.stat_value_locked).uppercase(Locale.ROOT))
            }
            this.timeEvolutionChart.setNoDataTextColor(this.chartTextColor)
            this.timeEvolutionChart.setNoDataTextTypeface(this.chartTypeface)
            this.timeEvolutionChart.n(7).setTextSize(p1.h_2.e(16.0f))
            this.timeEvolutionChart.invalidate()
            return
        }

        val entryCount = list.size
        val lineDataSet = g1.o_2(list, null)
        lineDataSet.l0(this.chartTextColor)
        lineDataSet.m0(false)
        lineDataSet.z0(3.0f)
        lineDataSet.w0(false)

        val dataSets = arrayOf<k1.d_2>(lineDataSet)
        val lineData = n_2(*dataSets)

        this.timeEvolutionChart.axisRight.g(false)
        this.timeEvolutionChart.axisLeft.g(false)

        val xAxis = this.timeEvolutionChart.xAxis
        xAxis.R(f1.g_2.a_2.BOTTOM)
        xAxis.H(false)
        xAxis.I(false)
        xAxis.j(this.chartTypeface)
        xAxis.h(this.chartLabelColor)
        xAxis.i(12.0f)
        xAxis.K(entryCount)
        xAxis.k(16.0f)
        xAxis.J(1.0f)
        xAxis.M(0.5f)
        xAxis.L(0.5f)
        // list2 runs parallel to list: label i belongs to entry i, and the formatter maps the x
        // value back to that index.
        xAxis.N(DayAxisFormatter(list2, this))

        val viewPortHandler = this.timeEvolutionChart.viewPortHandler
        val xAxisForRenderer = this.timeEvolutionChart.xAxis
        val leftTransformer = this.timeEvolutionChart.d(f1.h_2.a_2.LEFT)
        this.timeEvolutionChart.setXAxisRenderer(DateXAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))

        this.timeEvolutionChart.legend.g(false)
        this.timeEvolutionChart.description.g(false)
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
        this.timeEvolutionChart.setMarker(TimeEvolutionChartMarker(activityContext, R.layout.view_chart_marker_challenge_time))
        this.timeEvolutionChart.setHardwareAccelerationEnabled(false)
        this.timeEvolutionChart.setData(lineData)
        // A minimum and maximum that are equal fix the window at five entries. X-dragging is the
        // only way to reach the rest, because scaling and zoom are all turned off.
        this.timeEvolutionChart.setVisibleXRangeMinimum(5.0f)
        this.timeEvolutionChart.setVisibleXRangeMaximum(5.0f)
        this.timeEvolutionChart.S((entryCount - 1).toFloat())

        // One highlight is built for each x index from 0 to entryCount - 1, and the whole array is
        // passed to the chart in one call.
        val highlights = Array(entryCount) { i -> i1.d_2(i.toFloat(), 0, 0) }
        this.timeEvolutionChart.p(highlights)
    }

    /**
     * Grouping mode 0 shows month names from date keys, and mode 1 shows the labels as given. Any
     * other mode leaves whatever formatter and renderer the chart already had.
     */
    override fun onCounts(list: List<Int>?, list2: List<String>?, groupingMode: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        if (list == null || list2 == null) {
            if(BillingManager.Companion.isPremium(activityContext)) {
                this.playsChart.setNoDataText(getString(R.string.chart_no_data_app).uppercase(Locale.ROOT))
            }
            else {
                this.playsChart.setNoDataText(getString(R.string.stat_value_locked).uppercase(Locale.ROOT))
            }
            this.playsChart.setNoDataTextColor(this.chartTextColor)
            this.playsChart.setNoDataTextTypeface(this.chartTypeface)
            this.playsChart.n(7).setTextSize(p1.h_2.e(16.0f))
            this.playsChart.invalidate()
            return
        }

        val entryCount = list.size
        val barDataSet = g1.b_2(list, null)
        barDataSet.l0(this.chartTextColor)
        barDataSet.z0(0)
        barDataSet.m0(true)
        barDataSet.o0(12.0f)
        barDataSet.n0(this.chartLabelColor)
        barDataSet.p0(this.chartTypeface)
        // The premium state is read once, when the formatter is created. A purchase made later
        // shows only after the chart is rebuilt.
        barDataSet.s(object : h1.e_2() {
            private val premium = BillingManager.Companion.isPremium(activityContext)
            override fun d(value: Float): String {
                if (premium) {
                    return value.toInt().toString().uppercase()
                }
                else {
                    return getString(R.string.stat_value_locked).uppercase(Locale.ROOT)
                }
            }
        })

        val dataSets = arrayOf<k1.a_2>(barDataSet)
        val barData = g1.a_2(*dataSets)
        barData.u(0.3f)

        this.playsChart.axisRight.g(false)
        this.playsChart.axisLeft.g(false)
        this.playsChart.axisLeft.G(0.0f)

        val xAxis = this.playsChart.xAxis
        xAxis.R(f1.g_2.a_2.BOTTOM)
        xAxis.H(false)
        xAxis.I(false)
        xAxis.j(this.chartTypeface)
        xAxis.h(this.chartLabelColor)
        xAxis.i(12.0f)
        xAxis.K(entryCount)
        xAxis.k(16.0f)
        xAxis.J(1.0f)
        xAxis.M(0.3f)
        xAxis.L(0.3f)

        if (groupingMode == 0) {
            xAxis.N(MonthAxisFormatter(list2, this))
            val viewPortHandler = this.playsChart.viewPortHandler
            val xAxisForRenderer = this.playsChart.xAxis
            val leftTransformer = this.playsChart.d(f1.h_2.a_2.LEFT)
            this.playsChart.setXAxisRenderer(DateXAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))
        } else if (groupingMode == 1) {
            xAxis.N(IndexAxisFormatter(list2))
            val viewPortHandler = this.playsChart.viewPortHandler
            val xAxisForRenderer = this.playsChart.xAxis
            val leftTransformer = this.playsChart.d(f1.h_2.a_2.LEFT)
            this.playsChart.setXAxisRenderer(o1.q_2(viewPortHandler, xAxisForRenderer, leftTransformer))
        }

        this.playsChart.setFitBars(true)
        this.playsChart.legend.g(false)
        this.playsChart.description.g(false)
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
        this.playsChart.S((entryCount - 1).toFloat())
    }

    /**
     * TIME_TICK is only delivered to receivers registered at runtime. From SDK 33 on, the
     * three-argument overload with an export flag is used.
     */
    override fun p1() {
        super.p1()
        if (Build.VERSION.SDK_INT < 33) {
            activityContext.registerReceiver(clockBroadcastReceiver, IntentFilter("android.intent.action.TIME_TICK"))
        } else {
            // 4 = Context.RECEIVER_NOT_EXPORTED
            activityContext.registerReceiver(
                clockBroadcastReceiver,
                IntentFilter("android.intent.action.TIME_TICK"),
                4
            )
        }
    }

    /**
     * This undoes the registration made in p1. The two must stay paired, because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    override fun q1() {
        activityContext.unregisterReceiver(clockBroadcastReceiver)
        super.q1()
    }

    override fun n1() {
        super.n1()
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    /**
     * This mirrors onCounts, but the bars hold durations, shown through formatDurationShort. In
     * mode 0 the labels carry a two-digit year as well as the month.
     */
    override fun onCountsForTime(list: List<Float>?, list2: List<String>?, groupingMode: Int) {
        if (isFragmentUnavailable(this)) {
            return
        }
        if (list == null || list2 == null) {
            if(BillingManager.Companion.isPremium(activityContext)) {
                this.timePlayedChart.setNoDataText(getString(R.string.chart_no_data_app).uppercase(Locale.ROOT))
            }
            else {
                this.timePlayedChart.setNoDataText(getString(R.string.stat_value_locked).uppercase(Locale.ROOT))
            }
            this.timePlayedChart.setNoDataTextColor(this.chartTextColor)
            this.timePlayedChart.setNoDataTextTypeface(this.chartTypeface)
            this.timePlayedChart.n(7).setTextSize(p1.h_2.e(16.0f))
            this.timePlayedChart.invalidate()
            return
        }

        val entryCount = list.size
        val barDataSet = g1.b_2(list, null)
        barDataSet.l0(this.chartTextColor)
        barDataSet.z0(0)
        barDataSet.m0(true)
        barDataSet.o0(12.0f)
        barDataSet.n0(this.chartLabelColor)
        barDataSet.p0(this.chartTypeface)
        barDataSet.s(object : h1.e_2() {
            private val premium = BillingManager.Companion.isPremium(activityContext)
            override fun d(value: Float): String {
                if (premium) {
                    return formatDurationShort(activityContext, value.toInt()).uppercase(Locale.ROOT)
                }
                else {
                    return getString(R.string.stat_value_locked).uppercase(Locale.ROOT)
                }
            }
        })

        val dataSets = arrayOf<k1.a_2>(barDataSet)
        val barData = g1.a_2(*dataSets)
        barData.u(0.3f)

        this.timePlayedChart.axisRight.g(false)
        this.timePlayedChart.axisLeft.g(false)
        this.timePlayedChart.axisLeft.G(0.0f)

        val xAxis = this.timePlayedChart.xAxis
        xAxis.R(f1.g_2.a_2.BOTTOM)
        xAxis.H(false)
        xAxis.I(false)
        xAxis.j(this.chartTypeface)
        xAxis.h(this.chartLabelColor)
        xAxis.i(12.0f)
        xAxis.K(entryCount)
        xAxis.k(16.0f)
        xAxis.J(1.0f)
        xAxis.M(0.3f)
        xAxis.L(0.3f)

        if (groupingMode == 0) {
            xAxis.N(MonthYearAxisFormatter(list2, this))
            val viewPortHandler = this.timePlayedChart.viewPortHandler
            val xAxisForRenderer = this.timePlayedChart.xAxis
            val leftTransformer = this.timePlayedChart.d(f1.h_2.a_2.LEFT)
            this.timePlayedChart.setXAxisRenderer(DateXAxisRenderer(viewPortHandler, xAxisForRenderer, leftTransformer))
        } else if (groupingMode == 1) {
            xAxis.N(IndexFallbackAxisFormatter(list2))
            val viewPortHandler = this.timePlayedChart.viewPortHandler
            val xAxisForRenderer = this.timePlayedChart.xAxis
            val leftTransformer = this.timePlayedChart.d(f1.h_2.a_2.LEFT)
            this.timePlayedChart.setXAxisRenderer(o1.q_2(viewPortHandler, xAxisForRenderer, leftTransformer))
        }

        this.timePlayedChart.setFitBars(true)
        this.timePlayedChart.legend.g(false)
        this.timePlayedChart.description.g(false)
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
        this.timePlayedChart.S((entryCount - 1).toFloat())
    }

    /**
     * This runs before the arguments are read and before any view exists. It has to create the
     * receiver here, because p1 registers it and q1 unregisters it, and neither checks whether it
     * was initialised.
     */
    private fun initResources() {
        this.clockBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // TIME_TICK arrives once a minute, so the projected finish time keeps pace with
                // the wall clock.
                refreshAverageMessage()
            }
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(activityContext)
        this.sharedPrefs = prefs
        // Keys from the history tasks are 12 digits: four for the year, then two each for month,
        // day, hour and minute. Locale.ENGLISH keeps parsing of these digits independent of the
        // user's locale.
        this.keyFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH)

        // getBestDateTimePattern reorders the "MMM d" skeleton into the user's locale, so month
        // and day appear in the local order.
        val dayBestPattern = DateFormat.getBestDateTimePattern(getCurrentLocale(activityContext), "MMM d")
        this.dayFormat = SimpleDateFormat(dayBestPattern, getCurrentLocale(activityContext))

        val monthBestPattern = DateFormat.getBestDateTimePattern(getCurrentLocale(activityContext), "MMM")
        this.monthFormat = SimpleDateFormat(monthBestPattern, getCurrentLocale(activityContext))

        this.chartTextColor = resolveThemeColor(activityContext, R.attr.textColorDismiss)
        this.chartLabelColor = resolveThemeColor(activityContext, R.attr.textColorSecondary)
        this.chartTypeface = B.h_2.g(activityContext, R.font.rubik_regular)
    }

    private fun updatePremiumVisibility() {
        premiumCard.visibility = if (BillingManager.Companion.isPremium(activityContext)) View.GONE else View.VISIBLE
    }

    /**
     * A value of 0 means no average exists yet. The share and message views are then hidden, so
     * nothing empty can be shared.
     */
    private fun updateAverageTime() {
        if (averageSeconds == 0) {
            averageTimeView.setText(R.string.challenge_time_not_set)
            averageMessageView.visibility = View.GONE
            averageShareView.visibility = View.GONE
        } else {
            averageTimeView.text = formatDurationLong(activityContext, averageSeconds)
            averageMessageView.visibility = View.VISIBLE
            averageShareView.visibility = View.VISIBLE
        }
    }

    /**
     * As with the average, 0 means no record, and the share view is hidden.
     */
    private fun updateRecordTime() {
        if (recordSeconds == 0) {
            recordTimeView.setText(R.string.challenge_record_not_set)
            recordShareView.visibility = View.GONE
        } else {
            recordTimeView.text = formatDurationLong(activityContext, recordSeconds)
            recordShareView.visibility = View.VISIBLE
        }
    }

    /**
     * A high score of 0 counts as unset, and the share view is hidden.
     */
    private fun updateHighScore() {
        if (highScore == 0) {
            highScoreView.setText(R.string.challenge_points_not_set)
            highScoreShareView.visibility = View.GONE
        } else {
            highScoreView.text = getString(R.string.challenge_points_format).format(formatGroupedNumber(activityContext, highScore))
            highScoreShareView.visibility = View.VISIBLE
        }
    }

    private fun refreshAverageMessage() {
        formatAverageMessage()
    }

    /**
     * The clock time is now plus the average, for example an average of 1500 s read at 7:40 gives
     * 8:05. Nothing is written while the message view is hidden, so a zero average never produces
     * a line.
     */
    private fun formatAverageMessage() {
        if (averageMessageView.visibility == View.VISIBLE) {
            val targetTime = LocalDateTime.now().plusSeconds(averageSeconds.toLong())
            val timeStr = TimeFormatter.formatTime(activityContext, targetTime.hour, targetTime.minute)
            averageMessageView.text = getString(R.string.challenge_average_message).format(timeStr)
        }
    }

    private fun loadStatistics() {
        StreakStatsTask(activityContext, challengeId, this).execute()
    }

    private fun loadTimeEvolution() {
        ChallengeHistoryTask2(activityContext, challengeId, this).execute()
    }

    /**
     * The text shared is exactly what the view shows. The first argument, 1, 2 or 3, tells apart
     * average, record and high score.
     */
    private fun shareAverage() {
        AnalyticsLogger.logShare(activityContext, "average_step_1")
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
     * The first load runs before the stored grouping is applied to the spinner. A Spinner can
     * report a selection after setSelection or at layout, so the listener ignores a position equal
     * to the stored one. Without that check the same data would load twice.
     */
    private fun setupPlaysChart() {
        PlayCountChartTask(activityContext, challengeId, this).execute()

        playsSpinner.setSelection(sharedPrefs.getInt("PREF_CHART_GROUPING_PLAYS", 0))
        playsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == sharedPrefs.getInt("PREF_CHART_GROUPING_PLAYS", 0)) return
                // The choice is saved before the reload, and the task started on the next line is
                // asked for the data again.
                sharedPrefs.edit().putInt("PREF_CHART_GROUPING_PLAYS", position).apply()
                PlayCountChartTask(activityContext, challengeId, this@ChallengeDashboardFragment).execute()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The visible dropdown view only forwards its taps to the spinner.
        playsDropdown.setOnClickListener { playsSpinner.performClick() }
    }

    /**
     * This follows the same pattern as setupPlaysChart, with its own preference key, so the two
     * charts keep separate groupings.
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
     * Each item is looked up by id and skipped if missing, so the menu resource can drop an item
     * without a crash. Titles are uppercased with Locale.ROOT.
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

    /**
     * Only edit and delete are tinted. The help item keeps its own colour.
     */
    private fun tintMenuIcons(menu: Menu) {
        tintMenuIcon(menu, R.id.challenge_action_edit, this.chartTextColor)
        tintMenuIcon(menu, R.id.challenge_action_delete, this.chartTextColor)
    }

    /**
     * Edit is opened with MODE 2 and the challenge id, and added to the back stack with no name.
     */
    private fun openEdit() {
        activityContext.supportFragmentManager.g1()
        val editFragment = ChallengeEditFragment()
        val args = H.c_2.a(
            "MODE" to 2,
            "CHALLENGE_ID" to challengeId
        )
        editFragment.c2(args)
        // 4099 = fade transition
        activityContext.supportFragmentManager.r()
            .r(4099)
            .o(R.id.fragment_container, editFragment, "ChallengeEditFragment")
            .f(null)
            .g()
    }

    /**
     * The delete task is started and not awaited.
     */
    fun deleteChallenge(id: Long) {
        ChallengeDeleteTask(activityContext, id).execute()
        activityContext.supportFragmentManager.g1()
    }

    /**
     * Nothing changes before confirmation, so a cancel has nothing to undo.
     */
    fun cancelDelete() {}

    private fun showDeleteDialog() {
        val dialog = ChallengeDeleteDialogFragment.newInstance("ChallengeDashboardFragment", challengeId, -1)
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun openHelp() {
        val dialog = ResetMarksDialog()
        dialog.show(activityContext.supportFragmentManager, null)
    }

    private fun openPurchase() {
        activityContext.supportFragmentManager.r()
            .r(4099)
            .o(R.id.fragment_container, PaywallFragment.newInstance(false), "PurchaseFragment")
            .f(null)
            .g()
    }

    /**
     * A FAB tap that comes before onSteps does nothing. The marks and the step arrays are passed
     * along so the play screen can compare against them.
     */
    private fun startPlay() {
        if (!stepsReady) {
            return
        }
        AnalyticsLogger.logAction(activityContext, "challenge_play")

        val playFragment = PlayChallengeFragment()
        val args = H.c_2.a(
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
        playFragment.c2(args)

        activityContext.supportFragmentManager.r()
            .r(4099)
            .o(R.id.fragment_container, playFragment, "PlayChallengeFragment")
            .f(null)
            .g()
    }

    /**
     * An empty or unloaded step list gives null, not an empty array. The same rule applies to
     * icons and seconds below.
     */
    private fun collectStepNames(): Array<String>? {
        val list = stepList
        if (list.isNullOrEmpty()) {
            return null
        }
        return Array(list.size) { i -> list[i].name }
    }

    private fun collectStepIcons(): Array<String>? {
        val list = stepList
        if (list.isNullOrEmpty()) {
            return null
        }
        return Array(list.size) { i -> list[i].icon }
    }

    private fun collectStepSeconds(): IntArray? {
        val list = stepList
        if (list.isNullOrEmpty()) {
            return null
        }
        return IntArray(list.size) { i -> list[i].seconds }
    }

    /**
     * Every key is parsed once, up front. A key that fails to parse gets no entry in the maps, and
     * its raw string is shown in their place.
     */
    class DayAxisFormatter(dates: List<String>, fragment: ChallengeDashboardFragment) : h1.e_2() {
        private val dateKeys = dates
        private val daysByKey = HashMap<String, String>()
        private val monthsByKey = HashMap<String, String>()
        private val yearsByKey = HashMap<String, String>()
        private val isSameYear: Boolean

        init {
            val keyFormat = fragment.keyFormat
            val dayFormat = fragment.dayFormat
            val monthFormat = fragment.monthFormat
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

        /**
         * The x value is truncated to an index. Positions outside the data, such as axis ticks
         * past either end, get an empty label.
         */
        override fun d(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < dateKeys.size) {
                val key = dateKeys[index]
                if (isSameYear) {
                    val day = daysByKey[key]
                    if (day != null) return day
                    return dateKeys[index]
                }
                // With entries from more than one year, each label is month plus two-digit year.
                // Month and year fall back to the raw key separately.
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
     * Only the month name is shown. The same month in different years therefore gets the same
     * label.
     */
    class MonthAxisFormatter(months: List<String>, fragment: ChallengeDashboardFragment) : h1.e_2() {
        private val monthLables = months
        private val monthNames = HashMap<String, String>()

        init {
            val keyFormat = fragment.keyFormat
            val monthFormat = fragment.monthFormat
            for (monthKey in months) {
                try {
                    val date = keyFormat.parse(monthKey)
                    monthNames.put(monthKey, monthFormat.format(date))
                } catch (ignored: ParseException) {
                }
            }
        }

        override fun d(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < monthLables.size) {
                val key = monthLables[index]
                return monthNames[key] ?: monthLables[index]
            }
            return ""
        }
    }

    /**
     * Each label is the month name plus the two-digit year, built once for each key. Unparseable
     * keys show as they are.
     */
    class MonthYearAxisFormatter(months: List<String>, fragment: ChallengeDashboardFragment) : h1.e_2() {
        private val monthLables = months
        private val labelsByKey = HashMap<String, String>()

        init {
            val keyFormat = fragment.keyFormat
            val monthFormat = fragment.monthFormat
            val yearFormat = SimpleDateFormat("yy", Locale.ENGLISH)
            for (monthKey in months) {
                try {
                    val date = keyFormat.parse(monthKey)
                    labelsByKey.put(monthKey, "${monthFormat.format(date)} ${yearFormat.format(date)}")
                } catch (ignored: ParseException) {
                }
            }
        }

        override fun d(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < monthLables.size) {
                val key = monthLables[index]
                return labelsByKey[key] ?: monthLables[index]
            }
            return ""
        }
    }

    /**
     * The labels are shown as given, and indexes outside the list give an empty string.
     */
    class IndexAxisFormatter(labels: List<String>) : h1.e_2() {
        private val labelList = labels
        override fun d(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < labelList.size) {
                return labelList[index]
            }
            return ""
        }
    }

    /**
     * Behaviour matches IndexAxisFormatter exactly.
     */
    class IndexFallbackAxisFormatter(labels: List<String>) : h1.e_2() {
        private val labelList = labels
        override fun d(value: Float): String {
            val index = value.toInt()
            if (index >= 0 && index < labelList.size) {
                return labelList[index]
            }
            return ""
        }
    }

    companion object
}
