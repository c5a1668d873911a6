/*
 * Launches MainActivity twice under Robolectric with native graphics: first with no onboarding
 * flag, then after setting it. Each time it prints the screen's visible text and saves a PNG of
 * the window. show builds, lays out and idles a fresh activity, then reads its decor view twice:
 * once through texts() and once by drawing it into a bitmap.
 */
package app.alrofen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.preference.PreferenceManager
import app.alrofen.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starting the app (the README's start command: mvn -q test -Dtest=StartApp).
 * Prints the screen text on first launch and after onboarding, and saves PNGs to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        show("fresh-install")
        // commit writes synchronously, so the second activity built in show already reads the
        // flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("PREF_ONBOARDING_COMPLETED", true).commit()
        show("onboarding-done")
    }

    private fun show(name: String) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== $name: " + root.texts().joinToString(" | "))
        // createBitmap rejects a zero size, so a window that was never measured still yields a 1×1
        // image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: target/start-$name.png")
    }
}
