/*
 * Shows three shareable result cards after a challenge, filled according to a case code (1, 2 or
 * 3) read from the fragment arguments together with the challenge name, icon text and elapsed
 * seconds. onCreate captures the host activity, reads the arguments and builds a locale-aware date
 * formatter. onViewCreated then looks up the views, applies window insets, installs the toolbar
 * and an up-navigation menu provider, wires the three share buttons and fills the cards. Tapping a
 * card's button logs an analytics share event keyed by card position and case, renders that card
 * into a bitmap and hands it to SaveBitmapTask. openUri forwards a Uri to the activity's
 * shareImage helper.
 */
package app.alrofen.challenge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.analytics.AnalyticsLogger
import app.analytics.formatDurationLong
import app.analytics.getCurrentLocale
import app.analytics.getThemedDrawable
import app.analytics.shareImage
import app.alrofen.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class ChallengeResultFragment : Fragment() {

    /**
     * Chooses both the card bind methods and the analytics keys: 1 gives the record cards, 2 the
     * worse-than-average cards and 3 the better-than-average cards. Any other value, including 0
     * when "CASE" is absent from the arguments, leaves the cards with their layout defaults and
     * logs nothing when a card is shared.
     */
    private var caseType: Int = 0
    /**
     * Null when the argument is missing, since Bundle.getString returns null for absent keys; it
     * is used both as a title and as the format argument of the card messages.
     */
    private var challengeName: String? = null
    /**
     * Shown as text in the second card's TextView icon, not as a drawable.
     */
    private var challengeIcon: String? = null
    /**
     * Elapsed time passed to formatDurationLong on every card; it is 0 when "SECONDS" is missing.
     */
    private var seconds: Int = 0

    // UI Components
    private lateinit var mainLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var showOffLayout: View

    private lateinit var firstLayout: View
    private lateinit var firstIconView: ImageView
    private lateinit var firstTitleView: TextView
    private lateinit var firstMessageView: TextView
    private lateinit var firstTimeView: TextView
    private lateinit var firstDateView: TextView
    private lateinit var firstButton: Button

    private lateinit var secondLayout: View
    private lateinit var secondIconView: TextView
    private lateinit var secondTitleView: TextView
    private lateinit var secondMessageView: TextView
    private lateinit var secondTimeView: TextView
    private lateinit var secondDateView: TextView
    private lateinit var secondButton: Button

    private lateinit var thirdLayout: View
    private lateinit var thirdIconView: ImageView
    private lateinit var thirdTitleView: TextView
    private lateinit var thirdMessageView: TextView
    private lateinit var thirdTimeView: TextView
    private lateinit var thirdDateView: TextView
    private lateinit var thirdButton: Button

    /**
     * Set first in onCreate because initDateFormatter and every later step read the locale,
     * resources and fragment manager through it.
     */
    private lateinit var activityContext: FragmentActivity
    /**
     * Built once per fragment instance in onCreate and reused by all nine date views.
     */
    private lateinit var formatterDisplay: DateTimeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: initDateFormatter reads the locale from activityContext, so the activity
        // must be captured before it.
        initActivity()
        readArguments()
        initDateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_challenge_result, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the app bar lifts whenever the nested scroll view is scrolled.
        appBarLayout.setLiftOnScrollTargetViewId(nestedScrollView.id)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run first: every later step uses the lateinit view fields, which throw if they are
        // read before this assignment.
        bindViews(view)

        setupInsets()
        setupToolbar()
        setupMenu()
        setupClickListeners()
        // Runs last, after the views are bound. Because it runs on every view creation, the card
        // dates show the time of the latest rebind, not the time the challenge ended.
        bindCards()
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun readArguments() {
        // requireArguments throws IllegalStateException if the fragment was created without an
        // arguments bundle.
        val arguments = this.requireArguments()
        caseType = arguments.getInt("CASE")
        challengeName = arguments.getString("CHALLENGE_NAME")
        challengeIcon = arguments.getString("CHALLENGE_ICON")
        seconds = arguments.getInt("SECONDS")
    }

    private fun initDateFormatter() {
        // Turns the month-day-year skeleton into the current locale's order and punctuation, so
        // the same skeleton can print as "Mar 5, 2024" in US English but with the day first in
        // many other locales.
        val pattern = DateFormat.getBestDateTimePattern(activityContext.getCurrentLocale(), "MMM d, yyyy")
        formatterDisplay = DateTimeFormatter.ofPattern(pattern, activityContext.getCurrentLocale())
    }

    private fun bindViews(view: View) {
        mainLayout = view.findViewById(R.id.layout_main)
        appBarLayout = view.findViewById(R.id.appbar)
        toolbar = view.findViewById(R.id.toolbar)
        nestedScrollView = view.findViewById(R.id.scrollview_main)
        showOffLayout = view.findViewById(R.id.show_off_layout)

        // First card
        firstLayout = view.findViewById(R.id.first_cardview_layout)
        firstIconView = view.findViewById(R.id.first_cardview_icon)
        firstTitleView = view.findViewById(R.id.first_cardview_title)
        firstMessageView = view.findViewById(R.id.first_cardview_message)
        firstTimeView = view.findViewById(R.id.first_cardview_time)
        firstDateView = view.findViewById(R.id.first_cardview_date)
        firstButton = view.findViewById(R.id.first_cardview_button)

        // Second card
        secondLayout = view.findViewById(R.id.second_cardview_layout)
        secondIconView = view.findViewById(R.id.second_cardview_icon)
        secondTitleView = view.findViewById(R.id.second_cardview_title)
        secondMessageView = view.findViewById(R.id.second_cardview_message)
        secondTimeView = view.findViewById(R.id.second_cardview_time)
        secondDateView = view.findViewById(R.id.second_cardview_date)
        secondButton = view.findViewById(R.id.second_cardview_button)

        // Third card
        thirdLayout = view.findViewById(R.id.third_cardview_layout)
        thirdIconView = view.findViewById(R.id.third_cardview_icon)
        thirdTitleView = view.findViewById(R.id.third_cardview_title)
        thirdMessageView = view.findViewById(R.id.third_cardview_message)
        thirdTimeView = view.findViewById(R.id.third_cardview_time)
        thirdDateView = view.findViewById(R.id.third_cardview_date)
        thirdButton = view.findViewById(R.id.third_cardview_button)
    }

    private fun setupInsets() {
        // Combines system bars, display cutout and keyboard insets so that the content avoids all
        // three.
        ViewCompat.setOnApplyWindowInsetsListener(mainLayout) { _, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime())

            // Apply the insets as margins to the view
            run {
                // Throws ClassCastException if the parent's layout params are not margin params.
                // The bottom margin is kept at 0 so that the bottom inset is applied as padding
                // inside showOffLayout instead, which lets the scrolled content draw behind the
                // navigation bar or keyboard while its last item stays reachable.
                val mlp = mainLayout.layoutParams as ViewGroup.MarginLayoutParams
                mlp.topMargin = insets.top
                mlp.bottomMargin = 0
                mlp.leftMargin = insets.left
                mlp.rightMargin = insets.right
                mainLayout.layoutParams = mlp
            }

            // Apply bottom padding
            val bottomPadding = resources.getDimensionPixelSize(R.dimen.spacing_medium) + insets.bottom
            // For example, with a 48 px navigation bar the padding becomes spacing_medium plus 48
            // px. Only the bottom padding is replaced and the other three sides are kept.
            showOffLayout.setPadding(showOffLayout.paddingLeft, showOffLayout.paddingTop, showOffLayout.paddingRight, bottomPadding)

            // Returning CONSUMED stops the child views from applying the same insets again.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupToolbar() {
        (activityContext as AppCompatActivity).setSupportActionBar(toolbar)
        // If there is still no action bar, the title and up arrow are silently skipped.
        val actionBar = (activityContext as AppCompatActivity).supportActionBar ?: return
        actionBar.setTitle(R.string.challenge_results_title_1)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(activityContext.getThemedDrawable(R.drawable.ic_arrow_back_24dp))
        actionBar.setDisplayShowHomeEnabled(true)
    }

    private fun setupMenu() {
        // Tied to viewLifecycleOwner at RESUMED, so the provider handles items only while the view
        // is resumed and is removed when the view is destroyed. onCreateMenu adds no items, so it
        // only sees items that are inflated elsewhere, such as home.
        activityContext.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {}

            override fun onPrepareMenu(menu: Menu) {}

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return handleMenuItem(menuItem)
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    /**
     * Returning false for any other item lets the activity or other menu providers handle it.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation pops the top back-stack entry instead of finishing the activity.
                activityContext.supportFragmentManager.popBackStack()
                true
            }
            else -> false
        }
    }

    private fun setupClickListeners() {
        // Each button shares its own enclosing card layout rather than the button itself.
        firstButton.setOnClickListener { onFirstCardClick(it) }
        secondButton.setOnClickListener { onSecondCardClick(it) }
        thirdButton.setOnClickListener { onThirdCardClick(it) }
    }

    private fun onFirstCardClick(view: View) {
        shareCard(firstLayout)
    }

    private fun onSecondCardClick(view: View) {
        shareCard(secondLayout)
    }

    private fun onThirdCardClick(view: View) {
        shareCard(thirdLayout)
    }

    /**
     * Logs the event before rendering, so an event is recorded even if the bitmap creation below
     * throws.
     */
    private fun shareCard(cardLayout: View) {
        logCardClick(cardLayout)
        // createBitmap throws IllegalArgumentException if the card has zero width or height, for
        // example before it has been laid out. At 4 bytes per pixel, a 1000 x 600 px card takes
        // about 2.4 MB.
        val bitmap = Bitmap.createBitmap(cardLayout.width, cardLayout.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Captures the card exactly as it is currently drawn, including the texts set by the bind
        // methods.
        cardLayout.draw(canvas)
        // The bitmap is handed off together with the activity and a fixed label string; this
        // method does nothing further with it.
        SaveBitmapTask(activityContext, bitmap, "ShowOffFragment").execute()
    }

    /**
     * Matches the card by view identity and the case code. For example, the second card in case 2
     * logs "card_worse_average_002", while a case value outside 1 to 3 logs nothing.
     */
    private fun logCardClick(cardLayout: View) {
        if (cardLayout == firstLayout) {
            when (caseType) {
                1 -> AnalyticsLogger.logShare(activityContext, "card_record_001")
                2 -> AnalyticsLogger.logShare(activityContext, "card_worse_average_001")
                3 -> AnalyticsLogger.logShare(activityContext, "card_better_average_001")
            }
        }
        if (cardLayout == secondLayout) {
            when (caseType) {
                1 -> AnalyticsLogger.logShare(activityContext, "card_record_002")
                2 -> AnalyticsLogger.logShare(activityContext, "card_worse_average_002")
                3 -> AnalyticsLogger.logShare(activityContext, "card_better_average_002")
            }
        }
        if (cardLayout == thirdLayout) {
            when (caseType) {
                1 -> AnalyticsLogger.logShare(activityContext, "card_record_003")
                2 -> AnalyticsLogger.logShare(activityContext, "card_worse_average_003")
                3 -> AnalyticsLogger.logShare(activityContext, "card_better_average_003")
            }
        }
    }

    private fun bindCards() {
        // There is no else branch, so an unexpected case value fills none of the cards.
        when (caseType) {
            1 -> {
                bindRecordFirstCard()
                bindRecordSecondCard()
                bindRecordThirdCard()
            }
            2 -> {
                bindWorseFirstCard()
                bindWorseSecondCard()
                bindWorseThirdCard()
            }
            3 -> {
                bindBetterFirstCard()
                bindBetterSecondCard()
                bindBetterThirdCard()
            }
        }
    }

    /**
     * The message is the formatted text with the challenge name, then a blank line, then the
     * positive line; the first card uses positive variant 1 and the third card uses variant 2.
     */
    private fun bindRecordFirstCard() {
        firstIconView.setImageResource(R.drawable.ic_trophy_24dp)
        firstTitleView.setText(R.string.challenge_results_new_record)
        val message = String.format(getString(R.string.challenge_results_message_1), challengeName)
        val positive = getString(R.string.challenge_results_message_positive)
        firstMessageView.text = "$message\n\n$positive"
        // Every card formats the same seconds value, so the three cards always show the same
        // duration.
        firstTimeView.text = activityContext.formatDurationLong(seconds)
        // Each card calls now() separately, so cards bound across midnight could show different
        // dates.
        firstDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * The second card in every case uses the challenge's own icon text and name as its title, and
     * shows only one message string with no positive line.
     */
    private fun bindRecordSecondCard() {
        secondIconView.text = challengeIcon
        secondTitleView.text = challengeName
        secondMessageView.setText(R.string.challenge_results_message_2)
        secondTimeView.text = activityContext.formatDurationLong(seconds)
        secondDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * This card has the same message as the first record card but uses the celebration icon, the
     * congratulations title and positive variant 2.
     */
    private fun bindRecordThirdCard() {
        thirdIconView.setImageResource(R.drawable.ic_celebration_24dp)
        thirdTitleView.setText(R.string.challenge_results_congratulations)
        val message = String.format(getString(R.string.challenge_results_message_1), challengeName)
        val positive = getString(R.string.challenge_results_message_positive_2)
        thirdMessageView.text = "$message\n\n$positive"
        thirdTimeView.text = activityContext.formatDurationLong(seconds)
        thirdDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * The worse case reuses the record layout pattern but with a dissatisfied icon and message_3
     * in place of message_1.
     */
    private fun bindWorseFirstCard() {
        firstIconView.setImageResource(R.drawable.ic_sentiment_dissatisfied_24dp)
        firstTitleView.setText(R.string.challenge_results_congratulations)
        val message = String.format(getString(R.string.challenge_results_message_3), challengeName)
        val positive = getString(R.string.challenge_results_message_positive)
        firstMessageView.text = "$message\n\n$positive"
        firstTimeView.text = activityContext.formatDurationLong(seconds)
        firstDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * Differs from the record second card only in its message, message_4.
     */
    private fun bindWorseSecondCard() {
        secondIconView.text = challengeIcon
        secondTitleView.text = challengeName
        secondMessageView.setText(R.string.challenge_results_message_4)
        secondTimeView.text = activityContext.formatDurationLong(seconds)
        secondDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * The title here is congratulations_2, unlike the record and better third cards, which use
     * challenge_results_congratulations.
     */
    private fun bindWorseThirdCard() {
        thirdIconView.setImageResource(R.drawable.ic_celebration_24dp)
        thirdTitleView.setText(R.string.challenge_results_congratulations_2)
        val message = String.format(getString(R.string.challenge_results_message_3), challengeName)
        val positive = getString(R.string.challenge_results_message_positive_2)
        thirdMessageView.text = "$message\n\n$positive"
        thirdTimeView.text = activityContext.formatDurationLong(seconds)
        thirdDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * The better case uses a trending-up icon, the number_197 title string and message_5 formatted
     * with the challenge name.
     */
    private fun bindBetterFirstCard() {
        firstIconView.setImageResource(R.drawable.ic_trending_up_24dp)
        firstTitleView.setText(R.string.challenge_results_number_197)
        val headMessage = String.format(getString(R.string.challenge_results_message_5), challengeName)
        val positive = getString(R.string.challenge_results_message_positive)
        firstMessageView.text = "$headMessage\n\n$positive"
        firstTimeView.text = activityContext.formatDurationLong(seconds)
        firstDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * Differs from the other second cards only in its message, message_6.
     */
    private fun bindBetterSecondCard() {
        secondIconView.text = challengeIcon
        secondTitleView.text = challengeName
        secondMessageView.setText(R.string.challenge_results_message_6)
        secondTimeView.text = activityContext.formatDurationLong(seconds)
        secondDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * This card has the same message_5 text as the better first card, paired with positive variant
     * 2 and the celebration icon.
     */
    private fun bindBetterThirdCard() {
        thirdIconView.setImageResource(R.drawable.ic_celebration_24dp)
        thirdTitleView.setText(R.string.challenge_results_congratulations)
        val headMessage = String.format(getString(R.string.challenge_results_message_5), challengeName)
        val positive = getString(R.string.challenge_results_message_positive_2)
        thirdMessageView.text = "$headMessage\n\n$positive"
        thirdTimeView.text = activityContext.formatDurationLong(seconds)
        thirdDateView.text = LocalDateTime.now().format(formatterDisplay)
    }

    /**
     * Public entry point that passes the Uri, which may be null, straight to the activity's
     * shareImage extension; this fragment does not check or keep it.
     */
    fun openUri(uri: Uri?) {
        activityContext.shareImage(uri)
    }
}
