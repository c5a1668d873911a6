package app.alrofen.challenge

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentActivity
import app.alrofen.R
import v2.b_2

class ChallengeExitDialog2 : AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: b_2

    private fun createDialog(): AlertDialog {
        return builder.a()
    }

    private fun initBuilder() {
        builder = b_2(activityContext)
    }

    private fun initActivity() {
        activityContext = requireActivity()
    }

    /**
     * The bundle is empty, so only its arrival matters. The receiver must use
     * "ChallengeEditExitDialog", which differs from this class name.
     */
    private fun notifyExit() {
        val result = Bundle()
        i0().x1("ChallengeEditExitDialog", result)
    }

    private fun buildView() {
        val inflater = activityContext.layoutInflater
        val view = inflater.inflate(R.layout.exit_dialog_layout, null)
        builder.r(view)
    }

    /**
     * Exit is wired through A, which ResetMarksDialog uses for cancel.
     */
    private fun setupPositiveButton() {
        builder.A(R.string.exit) { _, _ ->
            notifyExit()
        }
    }

    private fun setupNegativeButton() {
        // With a null listener, "stay" sends no result.
        builder.E(R.string.stay, null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        initActivity()
        initBuilder()
        buildView()
        setupNegativeButton()
        setupPositiveButton()
        return createDialog()
    }

    companion object FACTORY
}
