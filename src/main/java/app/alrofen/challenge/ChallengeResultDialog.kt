/*
 * Shows how a challenge ended in a dialog: an icon, title and message chosen by a case number, the
 * elapsed time, the points and a share button, with confetti for case 1. Arguments written by
 * newInstance are read into fields in onCreateDialog, and then the inflated views are bound,
 * filled and wrapped in an AlertDialog. onStart starts the confetti after that dialog and its
 * views exist.
 */
package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import app.analytics.AnalyticsLogger
import app.analytics.formatElapsed
import app.analytics.formatGroupedNumber
import app.alrofen.R
import nl.dionsegijn.konfetti.xml.KonfettiView
import nl.dionsegijn.konfetti.core.PartyFactory
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.core.models.Shape
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.TimeUnit

class ChallengeResultDialog : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    private lateinit var messageView: TextView
    private lateinit var timeView: TextView
    private lateinit var pointsView: TextView
    private lateinit var shareButton: Button
    private lateinit var buttonsContainer: LinearLayout
    private lateinit var konfettiView: KonfettiView

    /**
     * A value of 1, 2 or 3 selects the record, worse-than-average or better-than-average texts. Any
     * other value leaves the icon, title and message untouched.
     */
    private var caseType = 0
    /**
     * These fields are filled by readArguments and are zero or null when a key is missing, since
     * Bundle.getInt defaults to 0 and getString to null.
     */
    private var seconds = 0
    private var points = 0
    private var challengeName: String? = null
    private var challengeIcon: String? = null

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    private fun readArguments() {
        val args = requireArguments()
        // The keys must match the ones newInstance writes; a missing CASE reads as 0, which
        // matches no branch in populateViews.
        caseType = args.getInt("CASE")
        challengeName = args.getString("CHALLENGE_NAME")
        challengeIcon = args.getString("CHALLENGE_ICON")
        seconds = args.getInt("SECONDS")
        points = args.getInt("POINTS")
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    private fun buildView() {
        val inflater = activityContext.layoutInflater
        val view = inflater.inflate(R.layout.result_dialog_layout, null)
        iconView = view.findViewById(R.id.iconView)
        titleView = view.findViewById(R.id.titleView)
        messageView = view.findViewById(R.id.messageView)
        timeView = view.findViewById(R.id.timeView)
        pointsView = view.findViewById(R.id.pointsView)
        shareButton = view.findViewById(R.id.shareButton)
        buttonsContainer = view.findViewById(R.id.buttonsContainer)
        konfettiView = view.findViewById(R.id.konfettiView)
        builder.setView(view)
    }

    private fun populateViews() {
        // Case 1 pairs history_finish with the success strings, case 2 pairs history_fail with the
        // fail strings, and case 3 pairs history_cancel with the cancel strings; each message is
        // its template formatted with challengeName.
        when (caseType) {
            1 -> {
                iconView.setImageResource(R.drawable.history_finish)
                titleView.text = getString(R.string.challenge_result_title_success)
                val successTemplate = getString(R.string.challenge_result_message_success)
                messageView.text = String.format(successTemplate, challengeName)
            }

            2 -> {
                iconView.setImageResource(R.drawable.history_fail)
                titleView.text = getString(R.string.challenge_result_title_fail)
                val failTemplate = getString(R.string.challenge_result_message_fail)
                messageView.text = String.format(failTemplate, challengeName)
            }

            3 -> {
                iconView.setImageResource(R.drawable.history_cancel)
                titleView.text = getString(R.string.challenge_cancel_title)
                val cancelTemplate = getString(R.string.challenge_result_message_cancel)
                messageView.text = String.format(cancelTemplate, challengeName)
            }
        }
        // The time and points lines are filled for every case, including unmatched ones, and
        // points are widened to Double for formatGroupedNumber.
        val timeLabel = getString(R.string.history_info_secs)
        timeView.text = "$timeLabel: ${formatElapsed(seconds)}"
        val pointsLabel = getString(R.string.history_info_points)
        pointsView.text = "$pointsLabel: ${activityContext.formatGroupedNumber(
            points.toDouble(),
        )}"
    }

    private fun setupShareButton() {
        // A tap logs a share event, swaps in the show-off fragment and then closes this dialog.
        shareButton.setOnClickListener {
            openShowOffFragment()
            dismiss()
        }
    }

    /**
     * Each emitter runs for 3 seconds at 30 particles per second, so each party gives about 90
     * particles, and both start together from the left and right edges at half height.
     */
    private fun playConfetti() {
        // Both parties share this one emitter config. They differ only in the first number (-45 vs
        // 225) and in the Position.Relative coordinates (0.0 vs 1.0), so keep every other argument
        // in step between them.
        val emitterConfig = Emitter(3L, TimeUnit.SECONDS).perSecond(30)
        val leftParty = PartyFactory(emitterConfig).angle(-45).spread(30)
            .shapes(listOf(Shape.Square, Shape.Circle, Shape.Rectangle(0.2f)))
            .colors(listOf(16572810, 16740973, 16003181, 11832815)).setSpeedBetween(10f, 30f)
            .position(Position.Relative(0.0, 0.5)).build()
        val rightParty = PartyFactory(emitterConfig).angle(225).spread(30)
            .shapes(listOf(Shape.Square, Shape.Circle, Shape.Rectangle(0.2f)))
            .colors(listOf(16572810, 16740973, 16003181, 11832815)).setSpeedBetween(10f, 30f)
            .position(Position.Relative(1.0, 0.5)).build()
        konfettiView.start(leftParty, rightParty)
    }

    /**
     * Points are not passed on, so ChallengeResultFragment gets only the case, name, icon and
     * seconds. It replaces the content of R.id.container under the tag ShowOffFragment and goes on
     * the back stack, so Back returns to the screen before it.
     */
    private fun openShowOffFragment() {
        AnalyticsLogger.logShare(activityContext, "button_show_off")
        val fragment = ChallengeResultFragment()
        fragment.setArguments(bundleOf("CASE" to caseType, "CHALLENGE_NAME" to challengeName, "CHALLENGE_ICON" to challengeIcon, "SECONDS" to seconds))
        val ft = activityContext.supportFragmentManager.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        ft.replace(R.id.container, fragment, "ShowOffFragment")
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * Confetti plays only for case 1 (a record). The other results show no animation.
     */
    override fun onStart() {
        super.onStart()
        if (caseType == 1) {
            playConfetti()
        }
    }

    /**
     * readArguments must run before populateViews, and buildView must run before setupShareButton
     * and populateViews, since those use the lateinit views; using them earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        readArguments()
        initBuilder()
        buildView()
        setupShareButton()
        populateViews()
        return createDialog()
    }

    companion object {
        /**
         * The values go into the fragment arguments so that they survive re-creation, and the keys
         * are the ones readArguments reads.
         */
        fun newInstance(
            caseType: Int,
            challengeName: String?,
            challengeIcon: String?,
            seconds: Int,
            points: Int,
        ): ChallengeResultDialog {
            return ChallengeResultDialog().apply {
                setArguments(
                    bundleOf(
                        "CASE" to caseType,
                        "CHALLENGE_NAME" to challengeName,
                        "CHALLENGE_ICON" to challengeIcon,
                        "SECONDS" to seconds,
                        "POINTS" to points,
                    ),
                )
            }
        }
    }
}
