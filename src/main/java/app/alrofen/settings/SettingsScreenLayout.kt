package app.alrofen.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.alrofen.R

/**
 * Builds the layout shared by the settings screens (PreferenceFragmentCompat).
 * The list built by the library is put as is under the app bar and toolbar.
 * Each screen finds these views by the ids mainLayout / appBarLayout / toolbar.
 */
fun inflateSettingsScreen(inflater: LayoutInflater, container: ViewGroup?, preferenceView: View): View {
    // Not attached here: the fragment manager adds the returned root to the container.
    val screen = inflater.inflate(R.layout.settings_screen, container, false)
    screen.findViewById<ViewGroup>(R.id.settings_list_frame).addView(preferenceView)
    return screen
}
