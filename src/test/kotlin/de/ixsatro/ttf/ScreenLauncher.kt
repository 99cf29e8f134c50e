package de.ixsatro.ttf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: does the host's part of starting a screen, as Android would (Robolectric creates MyApp from the
 * manifest, then the activity), on a phone-sized screen; prints the screen's visible texts and writes a PNG.
 * Its name matches no test pattern, so `mvn verify` doesn't run it; README.md gives the command.
 * System properties: activity (class name, default MainActivity), extras (name=value,… ; a value is taken as
 * a long, an int with suffix i, a boolean, else a string), png (output file, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreenLauncher {
    @Test
    fun start() {
        PluginHost.install()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(System.getProperty("activity", "de.ixsatro.ttf.MainActivity")) as Class<Activity>
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        for (extra in System.getProperty("extras", "").split(',').filter { it.contains('=') }) {
            val (key, value) = extra.split('=', limit = 2)
            when {
                value.endsWith("i") && value.dropLast(1).toIntOrNull() != null -> intent.putExtra(key, value.dropLast(1).toInt())
                value.toLongOrNull() != null -> intent.putExtra(key, value.toLong())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("== ${cls.simpleName}")
        printTexts(root)
        dialog?.window?.decorView?.let { println("== dialog"); printTexts(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
