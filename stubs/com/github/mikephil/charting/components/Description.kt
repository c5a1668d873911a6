// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

/**
 * グラフの右下に出す説明文（MPAndroidChart の代役）。
 */
class Description : ComponentBase() {
    private var text = ""

    fun setText(text: String) {
        this.text = text
    }

    fun getText(): String = text
}
