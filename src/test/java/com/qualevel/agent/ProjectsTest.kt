/*
 * Checks the saved-work screen: a saved app and a two-file project are listed, opened, shared,
 * deleted and continued in chat. The projects screen is opened for a result from the main screen.
 * The helper continueInChat hands that result back through the stored request, then reads the
 * chat's last bubble. Both tests depend on openProjects running first, since it sets main and
 * request.
 */
package com.qualevel.agent

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.view.View
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProjectsTest : UiTest() {
    /**
     * Two files, so the project counts as a project; index.html's heading is looked for again in
     * the shared page.
     */
    private val files = listOf(ProjectFile("index.html", "<h1>Сайт</h1>"), ProjectFile("app.js", "go()"))

    /**
     * Saves the project as the current owner and returns its id.
     */
    private fun saveProject() = sync { cb -> ApiClient.projectSave(base, null, prefs.owner, null, "Сайт", files, cb) }.getOrThrow().id

    /**
     * Set by openProjects and read by continueInChat.
     */
    private lateinit var main: MainActivity
    private lateinit var request: Intent

    /** Opens the main screen and, from its open_apps, the projects screen. */
    private fun openProjects(): ProjectsActivity {
        main = open<MainActivity>()
        main.click(R.id.open_apps)
        // Keeps the intent that was started for a result, so that it can be matched when the
        // result is delivered.
        request = shadowOf(main).nextStartedActivityForResult.intent
        return follow(nextStarted())
    }

    /** Continues row [i], hands the result back to the main screen and answers the chat's last bubble. */
    private fun continueInChat(projects: ProjectsActivity, i: Int): String {
        check(projects.list(R.id.projects_list).row(i).findViewById<View>(R.id.app_continue).performClick())
        waitFor { projects.isFinishing }
        // Gives main the result the projects screen set before finishing.
        shadowOf(main).receiveResult(request, RESULT_OK, shadowOf(projects).resultIntent)
        val chat = main.list(R.id.messages)
        waitFor { chat.adapter!!.itemCount > 0 }
        // The last bubble is the newest message after the result is handled.
        return chat.row(chat.adapter!!.itemCount - 1).text(R.id.bubble)
    }

    /** Job 14: open_apps lists the saved app and project; open, share, delete, continue in chat. */
    @Test
    fun savedWorkOpensSharesDeletesAndContinues() {
        val owner = prefs.owner
        val html = "<p>калькулятор</p>"
        sync { cb -> ApiClient.appSave(base, null, owner, null, "Калькулятор", html, cb) }.getOrThrow()
        val projectId = saveProject()
        val projects = openProjects()
        val list = projects.list(R.id.projects_list)
        fun tap(i: Int, id: Int) = check(list.row(i).findViewById<View>(id).performClick())
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("Калькулятор", list.row(0).text(R.id.app_title))
        // The app is at row 0 and the project at row 1, whose meta starts with the project label.
        assertTrue(list.row(1).text(R.id.app_meta).startsWith(str(R.string.project_kind)))

        tap(0, R.id.app_open)
        // The app's runner is awaited, while the project below is checked without waiting.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(html, follow<AppRunnerActivity>(nextStarted()).intent.getStringExtra("html"))
        tap(1, R.id.app_open)
        // A project opens by its URL on the service.
        assertEquals("$base/project/$projectId", nextStarted()!!.getStringExtra("url"))

        tap(1, R.id.app_share)
        val shared = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share intent wraps another intent whose text ends in the link; the link is fetched
        // and must serve index.html.
        val link = shared.getStringExtra(Intent.EXTRA_TEXT)!!.lines().last()
        assertTrue(URL(link).readText().contains("<h1>Сайт</h1>"))

        check(list.row(1).performLongClick())
        dialog().run { assertEquals(str(R.string.apps_delete_title), title()); ok() }
        waitFor { toast() == str(R.string.apps_delete_done) && list.adapter!!.itemCount == 1 }
        // Deleting row 1 removes the project from the service; the app remains at row 0.
        assertEquals(0, service("/project/list?owner=$owner").getJSONArray("projects").length())

        // The remaining app is continued and the chat announces it by title.
        assertEquals(str(R.string.continue_started, "Калькулятор"), continueInChat(projects, 0))
    }

    /** Job 14: a project continued in chat comes back without html and its files are fetched. */
    @Test
    fun projectContinuesInChat() {
        val id = saveProject()
        val projects = openProjects()
        waitFor { projects.list(R.id.projects_list).adapter!!.itemCount == 1 }
        assertEquals(str(R.string.continue_started, "Сайт"), continueInChat(projects, 0))
        // A project comes back without html, so a loading toast is shown while its files are
        // fetched.
        assertEquals(str(R.string.project_loading), toast())
        val result = shadowOf(projects).resultIntent
        assertEquals(id, result.getStringExtra("id"))
        // The result names the project by id and marks it as a project.
        assertTrue(result.getBooleanExtra("project", false))
    }
}
