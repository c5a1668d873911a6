package common

import android.view.WindowManager

/**
 * Sets how a window draws into the display cutout (notch) area.
 */
object DisplayCutoutUtils {
    /**
     * Sets the cutout mode in the window's attributes (API 28 and up; callers check).
     *
     * @param params the window's attributes (window.attributes)
     * @param mode one of WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_*
     */
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}
