/*
 * Launches the app through Host as the other tests do, then prints what a user would see: the URL
 * the WebView loaded last, whether each of the five main views is shown, and a PNG of the whole
 * window. NATIVE graphics mode makes the Canvas draw real pixels into the bitmap.
 */
package pl.brirevel.webpanel

import android.graphics.Bitmap
import android.graphics.Canvas

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does for a user who taps its icon, prints what the screen shows and
 * writes a screenshot to target/screenshot.png. Not part of the suite: `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = Host.start().get()
        println("Loaded URL: ${shadowOf(activity.webView).lastLoadedUrl}")
        for (id in listOf(R.id.web_view, R.id.page_progress, R.id.error_panel, R.id.error_message, R.id.retry_button)) {
            // isShown is true only when the view and all of its ancestors are visible, so a view
            // inside a hidden parent prints as hidden.
            val shown = activity.findViewById<android.view.View>(id).isShown
            println("${activity.resources.getResourceEntryName(id)}: ${if (shown) "visible" else "hidden"}")
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png (${root.width}x${root.height})")
    }
}
