package common

import android.os.Build
import android.view.WindowManager

/**
 * ウィンドウのディスプレイカットアウト (ノッチ) 領域への描画モードを設定するヘルパー
 */
object DisplayCutoutUtils {
    /**
     * カットアウトモードをウィンドウの属性に設定する (API 28 未満では何もしない)
     *
     * @param params 対象ウィンドウの属性 (window.attributes)
     * @param mode WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_* の値
     */
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = mode
        }
    }
}
