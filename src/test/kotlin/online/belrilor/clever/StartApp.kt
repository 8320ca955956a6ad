/*
 * Captures the launched screen as a PNG and prints its texts, for a person to look at; nothing is
 * asserted.
 */
package online.belrilor.clever

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher (not in the default test run): the host's part only. With the
 * backend stand-in up, it starts MainActivity from the manifest as a launcher would, lets it draw
 * and saves what the screen shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppDriver() {
    @Test
    fun start() {
        launch()
        idle(2000)
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and native graphics mode is what makes
        // draw() fill it with real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect; the target folder must already
        // exist or outputStream() throws.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${texts()}")
        println("Saved target/start.png")
    }
}
