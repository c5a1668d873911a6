/*
 * Shows a dialog with a fixed title, a caller-chosen icon and message, and a purchase button that
 * swaps the paywall into the activity's container and then closes the dialog. onCreateDialog must
 * keep its order: the activity and arguments come first, the builder needs the activity, the views
 * attach to the builder, and the button needs the bound views.
 */
package app.premium

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.alrofen.R

class PurchasePromptDialog :
    AppCompatDialogFragment() {

    private lateinit var activityContext: FragmentActivity
    private lateinit var builder: MaterialAlertDialogBuilder

    private var iconResource = 0
    private var messageResource = 0

    private lateinit var titleView: TextView
    private lateinit var iconView: ImageView
    private lateinit var messageView: TextView
    private lateinit var buttonView: Button

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {

        captureActivity()

        readArguments()

        initBuilder()

        bindViews()

        populateViews()

        setupButton()

        return createDialog()
    }

    private fun captureActivity() {

        activityContext = requireActivity()
    }

    private fun readArguments() {

        // requireArguments throws if the fragment was not created through newInstance.
        val bundle = requireArguments()

        iconResource = bundle.getInt("ICON_RESOURCE")

        messageResource = bundle.getInt("MESSAGE_RESOURCE")
    }

    private fun initBuilder() {

        builder = MaterialAlertDialogBuilder(
            activityContext,
            R.style.PurchaseTheme
        )
    }

    private fun bindViews() {

        // Inflated with a null parent because the alert dialog supplies its own container through
        // setView.
        val view = activityContext.layoutInflater
            .inflate(
                R.layout.purchase_prompt_dialog,
                null
            )

        titleView = view.findViewById(R.id.title)
        iconView = view.findViewById(R.id.icon)
        messageView = view.findViewById(R.id.message)
        buttonView = view.findViewById(R.id.button)

        builder.setView(view)
    }

    private fun populateViews() {

        titleView.setText(R.string.purchase)

        iconView.setImageResource(iconResource)

        messageView.setText(messageResource)
    }

    private fun setupButton() {

        buttonView.setText(R.string.Purchase)

        buttonView.setOnClickListener {

            // The transaction runs on the activity captured in captureActivity, so it does not
            // depend on this fragment after dismiss.
            showPurchaseFragment()

            dismiss()
        }
    }

    private fun showPurchaseFragment() {

        // Replaces the container's content with a PaywallFragment tagged PurchaseFragment and adds
        // it to the back stack, so Back returns to the previous screen.
        activityContext.supportFragmentManager.beginTransaction()

            .setTransition(
                FragmentTransaction.TRANSIT_FRAGMENT_FADE
            )

            .replace(

                R.id.container,

                PaywallFragment.newInstance(
                    false
                ),

                "PurchaseFragment"
            )

            .addToBackStack(null)

            .commit()
    }

    private fun createDialog(): AlertDialog {

        return builder.create()
    }

    companion object DialogFactory {

        fun newInstance(

            iconResource: Int,

            messageResource: Int

        ): PurchasePromptDialog {

            val dialog = PurchasePromptDialog()

            // Passing the ids as arguments lets the framework restore them when it recreates the
            // fragment.
            dialog.arguments =
                bundleOf(

                    "ICON_RESOURCE" to iconResource,

                    "MESSAGE_RESOURCE" to messageResource
                )

            return dialog
        }
    }
}
