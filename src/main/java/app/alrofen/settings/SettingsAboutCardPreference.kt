package app.alrofen.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.alrofen.R
import app.premium.BillingManager
import app.analytics.getAppVersionName
import java.util.Calendar
import java.util.Locale

class SettingsAboutCardPreference : Preference {

    /**
     * Lives on the preference rather than the view, so taps add up across rebinds until the
     * seventh tap resets it.
     */
    private var iconClickCount = 0
    private var appIconClickListener: OnAppIconClickListener? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)

    interface OnAppIconClickListener {
        fun onAppIconClick()
    }

    fun setOnAppIconClickListener(fragment: Fragment) {
        // Throws ClassCastException if the fragment does not implement OnAppIconClickListener.
        this.appIconClickListener = fragment as OnAppIconClickListener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        if (!BillingManager.isPremium(context)) {
            val icon = holder.findViewById(R.id.app_icon)
            icon?.setOnClickListener {
                iconClickCount++
                if (iconClickCount == 7) {
                    iconClickCount = 0
                    appIconClickListener?.onAppIconClick()
                }
            }
        }

        val summary = holder.findViewById(R.id.about_summary) as TextView
        // Builds text such as the description, a space, version 1.4, a line break, then the free
        // label in parentheses; without a version name the space and version are left out.
        val builder = StringBuilder()
        builder.append(context.getString(R.string.app_description))
        context.getAppVersionName()?.let { versionName ->
            builder.append(" ").append(versionName)
        }
        builder.append("\n")
        builder.append("(")
        if (BillingManager.isPremium(context)) {
            builder.append(context.getString(R.string.settings_about_premium))
        } else {
            builder.append(context.getString(R.string.settings_about_free))
        }
        builder.append(")")

        summary.text = builder.toString()

        val copyright = holder.findViewById(R.id.about_copyright) as TextView
        val owner = context.getString(R.string.app_owner)
        val prefix = context.getString(R.string.app_copyright_msg)
        // Locale.ENGLISH keeps the year in ASCII digits whatever the device locale is.
        val year = String.format(Locale.ENGLISH, "%d", Calendar.getInstance().get(Calendar.YEAR))
        copyright.text = "$owner $prefix $year"
    }
}
