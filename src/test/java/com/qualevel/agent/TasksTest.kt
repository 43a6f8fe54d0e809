/*
 * Checks the tasks screen: a task added in the dialog runs on its own, and its result can be shown
 * from the row and matches the service's stored result. A long press deletes the task. A second
 * test makes /task/run answer 500 while the screen opens, so the task stays queued. Outside that
 * block a tap on the row runs it and it ends done.
 */
package com.qualevel.agent

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import com.sun.net.httpserver.HttpHandler
import org.junit.Test

class TasksTest : UiTest() {

    /** Job 15: a task added in the dialog runs by itself; its result unfolds; long press deletes it. */
    @Test
    fun addedTaskRunsShowsResultAndDeletes() {
        val main = open<MainActivity>()
        main.click(R.id.open_tasks)
        val tasks = follow<TasksActivity>(nextStarted())
        val list = tasks.list(R.id.tasks_list)
        // The empty view is awaited first, so the list has loaded before a task is added.
        waitFor { tasks.findViewById<View>(R.id.tasks_empty).visibility == View.VISIBLE }
        tasks.click(R.id.tasks_add)
        dialog().run {
            val custom = findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!
            ((custom.getChildAt(0) as ViewGroup).getChildAt(0) as EditText).setText(" составь список покупок ")
            ok()
        }
        // Waits for the single row to show the done status, since the task runs without a tap.
        waitFor { list.adapter!!.itemCount == 1 && list.row(0).text(R.id.row_status) == str(R.string.tasks_done) }
        val row = list.row(0)
        // The spaces around the typed text are trimmed off.
        assertEquals("составь список покупок", row.text(R.id.row_text))
        // The result is hidden until the row's more control is tapped; then the control offers to
        // hide it.
        assertEquals(View.GONE, row.findViewById<View>(R.id.row_result).visibility)
        check(row.findViewById<View>(R.id.row_more).performClick())
        waitFor { list.row(0).findViewById<View>(R.id.row_result).visibility == View.VISIBLE }
        val task = service("/task/list?owner=${prefs.owner}").getJSONArray("tasks").getJSONObject(0)
        assertEquals(task.getString("result"), list.row(0).text(R.id.row_result))
        assertEquals(str(R.string.tasks_hide_result), list.row(0).text(R.id.row_more))

        check(list.row(0).performLongClick())
        dialog().run { assertEquals(str(R.string.tasks_delete_title), title()); ok() }
        waitFor { toast() == str(R.string.tasks_deleted) && list.adapter!!.itemCount == 0 }
        assertEquals(0, service("/task/list?owner=${prefs.owner}").getJSONArray("tasks").length())
    }

    /** Job 15: when the queue's run fails the task stays queued; a tap then runs that one task. */
    @Test
    fun failedRunStopsQueueAndTapRunsTask() {
        sync { cb -> ApiClient.taskCreate(base, null, prefs.owner, "придумай имя коту", cb) }.getOrThrow()
        // The failing handler is active only while the block runs. Opening the screen starts the
        // queue's run there, and the screen is returned once the error toast appears.
        val tasks = serving("/task/run" to HttpHandler { ex -> ex.sendResponseHeaders(500, -1); ex.close() }) {
            open<TasksActivity>().also { waitFor { toast()?.startsWith(str(R.string.error_prefix)) == true } }
        }
        val list = tasks.list(R.id.tasks_list)
        // After the failed run the task is still queued and the hint is shown.
        assertEquals(str(R.string.tasks_in_queue), list.row(0).text(R.id.row_status))
        assertEquals(str(R.string.tasks_hint), tasks.text(R.id.tasks_hint))
        // The tap runs that one task, and the service then records it as done.
        check(list.row(0).performClick())
        waitFor { list.row(0).text(R.id.row_status) == str(R.string.tasks_done) }
        assertEquals("done", service("/task/list?owner=${prefs.owner}").getJSONArray("tasks").getJSONObject(0).getString("status"))
    }
}
