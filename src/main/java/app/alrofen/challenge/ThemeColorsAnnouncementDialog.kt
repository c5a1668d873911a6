package app.alrofen.challenge

import app.alrofen.R
import app.analytics.DialogHelper

/**
 * Tells once that the new colour themes can be chosen in the settings: the plain alert of DialogHelper
 * with these texts. The caller clears PREF_SHOW_ANNOUNCEMENT_THEME_COLORS, so OK only closes the dialog.
 */
class ThemeColorsAnnouncementDialog : DialogHelper() {
    init {
        arguments = argumentsOf(R.string.theme_colors_announcement_title, R.string.theme_colors_announcement_message, 0)
    }
}
