/*
 * Draws a support card inside a preference list, with fixed texts, three status icons, a progress
 * bar and four tappable areas. Each bind fills the texts, then reads two stored flags and the
 * premium check to set the icons and progress, then wires up the clicks. The host fragment hands
 * itself to setActionListener and must implement SupportActions, which receives every click.
 * refresh calls notifyChanged so the list rebinds the row and the status is worked out again, for
 * instance after a stored flag changes.
 */
package app.alrofen.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder

import app.alrofen.R

import com.google.android.material.progressindicator.LinearProgressIndicator

import app.premium.BillingManager.PremiumHelper

class SettingsSupportPreference : Preference {

    /**
     * Implemented by the host fragment; each tappable area calls one of these.
     */
    interface SupportActions {
        fun shareApp()
        fun rateApp()
        fun upgradeToPremium()
        fun contactSupport()
    }


    /**
     * Stays null until setActionListener is called, and the `?.` calls ignore clicks until then.
     */
    private var actionListener: SupportActions? = null

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    constructor(context: Context) : super(context)


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        bindTexts(holder)
        updateStatusIcons(holder)
        bindClickListeners(holder)
    }


    fun refresh() {
        notifyChanged()
    }

    /**
     * The cast throws if the fragment doesn't implement SupportActions.
     */
    fun setActionListener(fragment: Fragment) {
        actionListener = fragment as SupportActions
    }


    private fun bindTexts(holder: PreferenceViewHolder) {
        // Each cast throws if the layout lacks that view.
        val title = holder.findViewById(R.id.title) as TextView
        val supportAlrofen = holder.findViewById(R.id.supportAlrofen) as TextView
        val supportAlrofenTitle = holder.findViewById(R.id.supportAlrofenTitle) as TextView
        val rateAlrofen = holder.findViewById(R.id.rateAlrofen) as TextView
        val feedback = holder.findViewById(R.id.feedback) as TextView
        val contactDeveloper = holder.findViewById(R.id.contactDeveloper) as TextView
        val contactDeveloperTitle = holder.findViewById(R.id.contactDeveloperTitle) as TextView
        val privacyPolicy = holder.findViewById(R.id.privacyPolicy) as TextView
        val privacyPolicyTitle = holder.findViewById(R.id.privacyPolicyTitle) as TextView

        // The title has three parts separated by spaces: the support title, the version string
        // formatted with the app name, and the support text.
        title.text = "${context.getString(R.string.s_support_title)} ${
            String.format(
                context.getString(R.string.version),
                context.getString(R.string.app_name)
            )
        } ${context.getString(R.string.s_support)}"

        supportAlrofen.text = String.format(
            context.getString(R.string.s_share_alrofen),
            context.getString(R.string.app_name)
        )

        supportAlrofenTitle.text = context.getString(R.string.s_support_desc)

        rateAlrofen.text = context.getString(R.string.s_rate_description)

        feedback.text = String.format(
            context.getString(R.string.s_feedback_desc),
            context.getString(R.string.app_name)
        )

        contactDeveloper.text = context.getString(R.string.s_contact_developer)

        contactDeveloperTitle.text = String.format(
            context.getString(R.string.s_contact_developer_desc),
            context.getString(R.string.app_name)
        )

        privacyPolicy.text = context.getString(R.string.s_privacy_policy)

        privacyPolicyTitle.text = context.getString(R.string.s_privacy_policy_desc)
    }

    private fun updateStatusIcons(holder: PreferenceViewHolder) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val progress = holder.findViewById(R.id.progress) as LinearProgressIndicator

        val shareIcon = holder.findViewById(R.id.shareStatus) as ImageView

        val rateIcon = holder.findViewById(R.id.rateStatus) as ImageView

        val premiumIcon = holder.findViewById(R.id.premiumStatus) as ImageView

        // Progress starts at one step, spreading the word adds another
        var completed: Int
        // completed ends between 1 and 4. Example: shared, not rated, not premium gives 2; all
        // three done gives 4.
        if (prefs.getBoolean("PREF_SPREAD_WORD", false)) {
            shareIcon.setImageResource(R.drawable.done_animated)
            completed = 2
        } else {
            shareIcon.setImageResource(R.drawable.empty_animated)
            completed = 1
        }

        if (prefs.getBoolean("PREF_RATE_APP", false)) {
            rateIcon.setImageResource(R.drawable.done_animated)
            completed++
        } else {
            rateIcon.setImageResource(R.drawable.empty_animated)
        }

        if (PremiumHelper.isPremium(context)) {
            premiumIcon.setImageResource(R.drawable.done_animated)
            completed++
        } else {
            premiumIcon.setImageResource(R.drawable.empty_animated)
        }

        // The bar shows the count directly, so its maximum in the layout decides how full it
        // looks.
        progress.progress = completed
    }

    /**
     * Listeners are set only on the first bind of each view. They read actionListener when
     * clicked, so a listener set later still receives the clicks.
     */
    private fun bindClickListeners(holder: PreferenceViewHolder) {
        val customize = holder.findViewById(R.id.customize) as View
        val share = holder.findViewById(R.id.share) as View
        val rate = holder.findViewById(R.id.rate) as View
        val website = holder.findViewById(R.id.website) as View

        if (!customize.hasOnClickListeners()) {
            customize.setOnClickListener { actionListener?.contactSupport() }
        }

        if (!share.hasOnClickListeners()) {
            share.setOnClickListener { actionListener?.shareApp() }
        }

        if (!rate.hasOnClickListeners()) {
            rate.setOnClickListener { actionListener?.rateApp() }
        }

        if (!website.hasOnClickListeners()) {
            website.setOnClickListener { actionListener?.upgradeToPremium() }
        }
    }
}
