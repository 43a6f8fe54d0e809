// Start host: runs the app under Robolectric against the Atlas stand-in, opens the launcher activity, prints
// the texts on its screen and saves it to target/screen.png. Not named *Test, so normal test runs skip it:
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {

    companion object {
        private lateinit var backend: AtlasBackend

        // Runs before Robolectric sets up the app, so BuildConfig.BACKEND_URL reads this address.
        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = AtlasBackend(0, verbose = true).start()
            System.setProperty("atlas.backend", backend.base)
        }

        @JvmStatic @AfterClass
        fun stopBackend() = backend.stop()
    }

    @Test
    fun start() {
        val pkg = "com.qualevel.agent"
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage(pkg)
            ?: Intent(Intent.ACTION_MAIN).setClassName(pkg, launcherFromManifest(pkg))
        val name = launch.component!!.className
        val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), launch).setup()
        // ApiClient answers on its own threads and activities post back with runOnUiThread.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(75)
        }
        val root = controller.get().window.decorView
        println("== $name, backend ${backend.base}")
        printTexts(root)
        root.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }

    /** The activity with the LAUNCHER category in src/main/AndroidManifest.xml. */
    private fun launcherFromManifest(pkg: String): String {
        val block = File("src/main/AndroidManifest.xml").readText().split("<activity").drop(1)
            .map { it.substringBefore("</activity>") }.first { "android.intent.category.LAUNCHER" in it }
        val name = Regex("""android:name\s*=\s*"([^"]+)"""").find(block)!!.groupValues[1]
        return if (name.startsWith(".")) pkg + name else name
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && (!v.text.isNullOrBlank() || !v.hint.isNullOrBlank())) {
            val id = if (v.id == View.NO_ID) "" else runCatching { "#" + v.resources.getResourceEntryName(v.id) }.getOrDefault("")
            println("${v.javaClass.simpleName}$id: ${v.text}" + if (v.hint.isNullOrBlank()) "" else " (hint: ${v.hint})")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
