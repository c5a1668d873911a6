/*
 * Shows a dialog with one challenge result (its name, icon and mark, plus heading texts chosen by
 * an option code) and lets the user share it as an image. The arguments go into a bundle through
 * newInstance and are read back when the dialog is built. onCreateDialog runs the setup steps in a
 * fixed order, because each step uses fields set by the one before. Pressing the button logs an
 * analytics event, draws the laid-out content into a bitmap and hands it to SaveBitmapTask. The
 * public shareImage passes a uri to the activity's shareImage and closes the dialog.
 */
package app.alrofen.challenges

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import androidx.core.os.bundleOf
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.alrofen.challenge.SaveBitmapTask
import app.analytics.AnalyticsLogger
import app.analytics.shareImage

class ShareChallengeDialog : AppCompatDialogFragment() {

    /**
     * Option codes 1, 2 and 3 pick the heading texts and the analytics event. Any other value,
     * including the 0 that a missing argument reads as, keeps the layout's own heading texts and
     * logs nothing.
     */
    private var option: Int = 0
    private lateinit var challengeName: String
    private lateinit var challengeIcon: String
    private lateinit var mark: String
    /**
     * Set only in onCreateDialog. Inflation, logging, saving and shareImage all read it, so any of
     * them called earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activityContext: FragmentActivity
    /**
     * Only this view is drawn into the shared bitmap, so views outside it in the inflated layout
     * are left out of the image.
     */
    private lateinit var shareLayout: View
    private lateinit var exclamationView: TextView
    private lateinit var challengeIconView: TextView
    private lateinit var challengeNameView: TextView
    private lateinit var titleView: TextView
    private lateinit var markView: TextView
    private lateinit var buttonView: Button
    private lateinit var builder: MaterialAlertDialogBuilder

    private fun createDialog(): AlertDialog {
        return builder.create()
    }

    private fun initBuilder() {
        builder = MaterialAlertDialogBuilder(activityContext)
    }

    companion object Factory {
        /**
         * The values are stored in the fragment's argument bundle rather than in fields, so they
         * survive the framework recreating the fragment.
         */
        fun newInstance(option: Int, challengeName: String, challengeIcon: String, mark: String): ShareChallengeDialog {
            val dialog = ShareChallengeDialog()
            dialog.arguments = bundleOf(
                Pair("OPTION", option),
                Pair("CHALLENGE_NAME", challengeName),
                Pair("CHALLENGE_ICON", challengeIcon),
                Pair("MARK", mark))
            return dialog
        }
    }

    private fun readArguments() {
        val arguments = requireArguments()
        option = arguments.getInt("OPTION")
        // The !! turns a missing string argument into a NullPointerException, so the dialog must
        // be created through newInstance.
        challengeName = arguments.getString("CHALLENGE_NAME")!!
        challengeIcon = arguments.getString("CHALLENGE_ICON")!!
        mark = arguments.getString("MARK")!!
    }

    private fun bindActivity() {
        activityContext = requireActivity()
    }

    private fun logOptionEvent() {
        when (option)
        {
            1 -> AnalyticsLogger.logShare(activityContext, "average_step_2")
            2 -> AnalyticsLogger.logShare(activityContext, "record_step_2")
            3 -> AnalyticsLogger.logShare(activityContext, "score_step_2")
        }
    }
    private fun inflateView() {
        val inflater = activityContext.layoutInflater
        val view: View = inflater.inflate(R.layout.share_mark_dialog, null)
        shareLayout = view.findViewById(R.id.mark_dialog_layout)
        exclamationView = view.findViewById(R.id.mark_dialog_exclamation)
        challengeIconView = view.findViewById(R.id.mark_dialog_challenge_icon)
        challengeNameView = view.findViewById(R.id.mark_dialog_challenge_name)
        titleView = view.findViewById(R.id.mark_dialog_title)
        markView = view.findViewById(R.id.mark_dialog_mark)
        buttonView = view.findViewById(R.id.mark_dialog_button)
        // The view must reach the builder before createDialog, because the AlertDialog takes its
        // content from the builder when it is created.
        builder.setView(view)
    }

    private fun populateViews() {
        when (option)
        {
            1 -> {
                exclamationView.text = getString(R.string.congratulations)
                titleView.text = getString(R.string.my_average_in)
            }
            2 -> {
                exclamationView.text = getString(R.string.challenge_complete_exclamation)
                titleView.text = getString(R.string.my_record_in)
            }
            3 -> {
                exclamationView.text = getString(R.string.amazing)
                titleView.text = getString(R.string.my_score_in)
            }
        }

        // These three fields are set whatever the option is.
        challengeNameView.text = challengeName
        challengeIconView.text = challengeIcon
        markView.text = mark
    }

    private fun setupButton() {
        buttonView.setText(R.string.share)
        buttonView.setOnClickListener {
            logOptionEvent()
            captureAndShare()
        }
    }

    private fun captureAndShare() {
        // The width and height are the laid-out on-screen size, so this only works once the dialog
        // has been shown. A zero size would make createBitmap throw IllegalArgumentException.
        val width = shareLayout.width
        val height = shareLayout.height
        val bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Drawing into a canvas backed by the bitmap copies the layout's current pixels, text
        // included, into the image.
        val canvas = Canvas(bitmap)
        shareLayout.draw(canvas)
        val saveBitmapTask = SaveBitmapTask(activityContext, bitmap, "ShareMarkDialog")
        saveBitmapTask.execute()
    }

    /**
     * Dismisses right after handing the image to shareImage. The uri may be null and is passed on
     * unchanged.
     */
    fun shareImage(uri: Uri?) {
        activityContext.shareImage(uri)
        dismiss()
    }

    /**
     * bindActivity must come first because the builder and the inflater need the activity.
     * initBuilder must come before inflateView, which calls setView. The views must be inflated
     * before they are filled in or wired to the button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        bindActivity()
        readArguments()
        initBuilder()
        inflateView()
        populateViews()
        setupButton()
        return createDialog()
    }

}
