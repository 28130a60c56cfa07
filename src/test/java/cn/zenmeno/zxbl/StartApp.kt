/*
 * Runs the app as a manual check rather than an assertion, so its outcome is the printed texts and
 * the optional screenshot.
 */
package cn.zenmeno.zxbl

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.net.URI
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AppServer

/**
 * The start command (README): the app server stand-in on the port of -Dapp.baseUrl, then the
 * launcher activity from the manifest, resumed; prints the texts on screen and saves
 * target/home-screen.png where Robolectric can render (-Drobolectric.graphicsMode=NATIVE).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Only the port of app.baseUrl is used, and it defaults to 8090.
        val server = AppServer(URI(System.getProperty("app.baseUrl", "http://127.0.0.1:8090")).port).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launch.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launch).setup().get()
            // For eight seconds the main looper is drained every 20 ms, giving network threads
            // time to post their results.
            val end = System.currentTimeMillis() + 8000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val root = layout(activity)
            println("Started ${type.simpleName}; on screen: " + texts(root))
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                // Draws the laid-out root into a 720 by 1280 ARGB bitmap and writes it as a PNG at
                // full quality.
                val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved target/home-screen.png")
            }
        } finally {
            // Stops the server even when start-up or drawing throws, so the port is freed.
            server.stop()
        }
    }
}
