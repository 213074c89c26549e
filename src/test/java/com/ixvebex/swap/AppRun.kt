package com.ixvebex.swap

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.fragment.app.FragmentActivity
import com.ixvebex.swap.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, with Robolectric as its host: the stand-in backend on 127.0.0.1, then
 * SplashActivity from a MAIN/LAUNCHER intent as Android's launcher sends it. Each activity the app
 * starts is opened in turn; every screen (activity and top fragment) is printed and drawn to
 * target/screens/. Run: mvn test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {
    private var shots = 0

    @Test
    fun run() {
        println("backend: " + Backend.server.baseUrl)
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.ixvebex.swap", SplashActivity::class.java.name)
        while (intent != null) {
            val activity = Robolectric.buildActivity(
                Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
            ).setup().get()
            var shown = ""
            intent = null
            val end = System.currentTimeMillis() + 4000
            while (intent == null && System.currentTimeMillis() < end) {
                settle(100)
                val screen = activity.javaClass.simpleName +
                    ((activity as? FragmentActivity)?.top()?.let { " / " + it.javaClass.simpleName } ?: "")
                if (screen != shown) { shown = screen; shot(activity, screen) }
                intent = shadowOf(activity).nextStartedActivity
            }
        }
    }

    private fun shot(activity: Activity, screen: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val file = File("target/screens/%02d-%s.png".format(++shots, screen.replace(" / ", "-")))
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $screen -> $file")
    }
}
