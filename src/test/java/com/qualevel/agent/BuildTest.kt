package com.qualevel.agent

import android.content.Intent
import android.webkit.WebView
import com.sun.net.httpserver.HttpHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BuildTest : ChatFlow() {

    /** The one app or project the service holds for this device. */
    private fun saved(kind: String) =
        service("/$kind/list?owner=${prefs.owner}").getJSONArray(kind + "s").also { assertEquals(1, it.length()) }.getJSONObject(0)

    /** Taps share until the app's id has come back from app/save; the chooser it starts. */
    private fun shared(): Intent {
        var chooser: Intent? = null
        // waitFor runs the main looper between taps, which lets the save answer arrive. The loop
        // ends on the first tap that starts an activity.
        waitFor { tap(R.id.btn_share_code); chooser = nextStarted(); chooser != null }
        return chooser!!
    }

    @Test
    fun appBuiltInChatIsSavedVersionedPublishedAndAskedForAgain() {
        val v = ask("Сделай приложение таймер")
        assertEquals("Готово: «Таймер».", v.text(R.id.bubble))
        assertTrue(v.shows(R.id.result_block) && v.text(R.id.code_body).startsWith("<!DOCTYPE html>"))
        shared()
        assertEquals(1, saved("app").getInt("version"))

        // With the site target, the next change is expected to come back as a link under /site/
        // and to raise the stored version to 2.
        main.click(R.id.target_site)
        ask("Добавь кнопку сброса")
        waitFor { last()!!.text(R.id.result_link).startsWith(backend.base + "/site/") }
        assertEquals(2, saved("app").getInt("version"))

        // This stream sends only a plain reply and no code. The checks below still require a
        // result block titled «Змейка» and a third saved version.
        serving("/chat/stream" to HttpHandler {
            it.send("type" to "reply", "text" to "Вот набросок игры"); it.send("type" to "done"); it.close()
        }) { ask("Сделай игру змейка") }
        waitFor { last()!!.shows(R.id.result_block) }
        assertEquals("Готово: «Змейка».", last()!!.text(R.id.bubble))
        // The version is polled because the save may land after the message is already shown.
        waitFor { saved("app").getInt("version") == 3 }
    }

    @Test
    fun projectOfSeveralFilesIsSavedWithItsLink() {
        ask("Сделай проект: index.html, style.css, app.js")
        waitFor { last()!!.shows(R.id.result_link) }
        val project = saved("project")
        assertEquals(3, project.getInt("files"))
        assertEquals("Проект «Проект», файлов: 3.", last()!!.text(R.id.bubble))
        assertEquals(app.getString(R.string.result_project), last()!!.text(R.id.result_label))
        // The link is the backend base plus /project/ and the project's stored id.
        assertEquals(backend.base + "/project/" + project.getString("id"), last()!!.text(R.id.result_link))

        // The next request carries the project's files, so the answer is the project again.
        ask("Добавь кнопку сброса")
        // There is still one project with three files, now at version 2, so the change updated it
        // in place.
        waitFor { saved("project").getInt("version") == 2 }
        assertEquals(3, saved("project").getInt("files"))
    }

    @Test
    fun resultBlockRunsTheAppOpensItsCodeAndSharesItsLink() {
        val code = ask("Сделай калькулятор").text(R.id.code_body)
        // Run must start AppRunnerActivity with the code in its "html" extra. Opening that
        // activity shows its WebView was loaded with exactly this code.
        tap(R.id.btn_run)
        val run = nextStarted()!!
        assertEquals(AppRunnerActivity::class.java.name, run.component!!.className)
        assertEquals(code, run.getStringExtra("html"))
        val web = open<AppRunnerActivity>(run).findViewById<WebView>(R.id.runner_web)
        assertEquals(code, shadowOf(web).lastLoadDataWithBaseURL.data)

        // Save must start CodeActivity carrying the same code in its "code" extra.
        tap(R.id.btn_save_code)
        val window = nextStarted()!!
        assertEquals(CodeActivity::class.java.name, window.component!!.className)
        assertEquals(code, window.getStringExtra("code"))

        val share = shared()
        val link = "${backend.base}/app/" + saved("app").getString("id")
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The shared text must end with the app's public link: the base, /app/ and its stored id.
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
    }
}
