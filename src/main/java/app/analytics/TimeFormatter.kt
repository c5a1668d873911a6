/*
 * Formats an hour and minute as zero-padded "HH:mm" text, which is returned as is when the device
 * uses a 24-hour clock. Otherwise the text is parsed again with the 24-hour format and rewritten
 * as "h:mm a". Both formats are created once on first use and then shared.
 */
package app.analytics

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

object TimeFormatter {
    private val lazy24HourFormat: Lazy<SimpleDateFormat> = lazy { SimpleDateFormat("HH:mm", Locale.ENGLISH) }

    private val lazy12HourFormat: Lazy<SimpleDateFormat> = lazy { SimpleDateFormat("h:mm a", Locale.ENGLISH) }

    private fun get24HourFormat(): SimpleDateFormat {
        return lazy24HourFormat.value
    }

    private fun get12HourFormat(): SimpleDateFormat {
        return lazy12HourFormat.value
    }

    /**
     * Both formats use Locale.ENGLISH, so, for example, 14 and 5 give "2:05 PM" whatever the app
     * language is.
     */
    fun formatTime(context: Context, hour: Int, minute: Int): String {
        val hmString = String.format(Locale.ENGLISH, "%02d", hour) + ":" +
                String.format(Locale.ENGLISH, "%02d", minute)
        return if (DateFormat.is24HourFormat(context)) {
            hmString
        } else {
            val format12Hour = get12HourFormat()
            val date = get24HourFormat().parse(hmString)!!
            format12Hour.format(date)
        }
    }
}
