package app.alrofen.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.alrofen.R

/**
 * 設定画面（PreferenceFragmentCompat）共通のレイアウトを作る。
 * アプリバーとツールバーの下に、ライブラリが作ったリスト部分をそのまま入れる。
 * 各画面は mainLayout / appBarLayout / toolbar の id でこれらのビューを探す。
 */
fun inflateSettingsScreen(inflater: LayoutInflater, container: ViewGroup?, preferenceView: View): View {
    // Not attached here: the fragment manager adds the returned root to the container.
    val screen = inflater.inflate(R.layout.settings_screen, container, false)
    screen.findViewById<ViewGroup>(R.id.settings_list_frame).addView(preferenceView)
    return screen
}
