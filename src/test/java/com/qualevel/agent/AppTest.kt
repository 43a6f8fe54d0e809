package com.qualevel.agent

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AtlasBackend

/** Runs the app under Robolectric against the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** One stand-in for the run: BuildConfig reads its address once. */
        val backend: AtlasBackend by lazy {
            AtlasBackend(0).start().also { System.setProperty("atlas.backend", it.base) }
        }
    }

    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)

    @Before
    fun useBackend() {
        check(backend.base == BuildConfig.BACKEND_URL)
    }

    inline fun <reified A : Activity> open(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()

    /** Runs the main looper until [done] holds, while ApiClient's threads answer. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Gives late answers time to come in, then runs what they posted: before a check that nothing changed. */
    fun settle() {
        Thread.sleep(300)
        waitFor { true }
    }

    fun Activity.click(id: Int) = check(findViewById<View>(id).performClick())
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs [body] while the stand-in answers [routes] with the given handlers. */
    fun <T> serving(vararg routes: Pair<String, HttpHandler>, body: () -> T): T = try {
        routes.forEach { backend.server!!.createContext(it.first, it.second) }
        body()
    } finally {
        routes.forEach { runCatching { backend.server!!.removeContext(it.first) } }
    }

    fun HttpExchange.json(code: Int, j: JSONObject) = "$j".toByteArray().let {
        sendResponseHeaders(code, it.size.toLong()); responseBody.use { o -> o.write(it) }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** What the stand-in holds, read the way the app reads it. */
    fun service(path: String) = JSONObject(URL(backend.base + path).readText())
}
