// Stands in for MPAndroidChart (com.github.mikephil.charting, v3.1.0 API), which is not served on
// Maven Central. Written from the app's calls; only the members the app uses.
package com.github.mikephil.charting.components

/**
 * The chart's description text (stand-in for MPAndroidChart). The app turns it off; the stand-in draws none.
 */
class Description : ComponentBase()
