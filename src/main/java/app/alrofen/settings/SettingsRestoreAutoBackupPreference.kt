/*
 * A preference row whose autoBackupLayout is shown or hidden by a flag that setAutoBackupVisible
 * sets and each bind applies.
 */
package app.alrofen.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import app.alrofen.R

class SettingsRestoreAutoBackupPreference : Preference {

    /**
     * Starts hidden, and is applied again on each bind.
     */
    private var autoBackupVisible: Boolean = false

    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    constructor(context: Context) : super(context)


    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(R.id.autoBackupLayout)?.let { container ->
            container.visibility =
                if (autoBackupVisible) View.VISIBLE else View.GONE
        }
    }


    /**
     * notifyChanged makes the list rebind this row, so the new visibility shows at once.
     */
    fun setAutoBackupVisible(visible: Boolean) {
        autoBackupVisible = visible
        notifyChanged()
    }
}
