/*
 * Checks that a finished chat is stored as a conversation on the service and shown again when the
 * main screen is opened anew. It also drives the drawer: listing, search, opening, deleting by
 * long press, and both new-chat controls. Each question goes through the local helper ask, which
 * waits until the service history holds the expected number of conversations, so later reads of
 * history see the save. Rows are read by adapter position, so both tests rely on every row being
 * laid out on the fixed-size screen.
 */
package com.qualevel.agent

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A fixed screen size keeps all rows laid out, because findViewHolderForAdapterPosition returns
 * null for a position that has no laid-out holder.
 */
@Config(qualifiers = "w360dp-h800dp")
class ConversationsTest : AppTest() {

    /**
     * Sends a new request on each call, so it can be polled inside waitFor until the service
     * catches up.
     */
    private fun history() = service("/history?owner=${prefs.owner}").getJSONArray("conversations")

    private fun MainActivity.ask(text: String, saved: Int) {
        type(R.id.input, text)
        click(R.id.send)
        // Waits for two things: the send button is enabled again after the answer, and the history
        // holds exactly saved conversations. For example, the second question in the drawer test
        // waits for 2.
        waitFor { findViewById<android.view.View>(R.id.send).isEnabled && history().length() == saved }
    }

    /**
     * Gives one entry per adapter position, null where the row is not laid out or lacks the view
     * id, so the list size always equals itemCount.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map {
        findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    }

    /** Job 12: an answered conversation is saved and a new start restores it from the service. */
    @Test
    fun savedAfterAnswerAndRestoredOnStart() {
        open<MainActivity>().ask("Как вырастить томаты", 1)
        val saved = history().getJSONObject(0)
        assertEquals("Как вырастить томаты", saved.getString("title"))
        // Three matches the bubbles read below: the greeting at 0, the question at 1 and the
        // answer at 2.
        assertEquals(3, saved.getInt("count"))
        assertTrue(saved.getString("preview").startsWith("Ты спрашиваешь: «Как вырастить томаты»"))

        // A second open of the activity starts with nothing in memory, so bubble 1 can only come
        // back from the service.
        val messages = open<MainActivity>().findViewById<RecyclerView>(R.id.messages)
        waitFor { messages.texts(R.id.bubble).getOrNull(1) == "Как вырастить томаты" }
        // The stored preview is the start of the answer, compared here against its first 100
        // characters.
        assertEquals(saved.getString("preview"), messages.texts(R.id.bubble)[2]!!.take(100))
    }

    /** Job 12: the drawer lists, filters, opens and deletes conversations; new ones start. */
    @Test
    fun drawerListsSearchesOpensDeletesAndStartsNew() {
        val main = open<MainActivity>()
        val messages = main.findViewById<RecyclerView>(R.id.messages)
        val nav = main.findViewById<RecyclerView>(R.id.nav_list)
        main.ask("Как вырастить томаты", 1)
        main.click(R.id.new_chat)
        assertEquals(app.getString(R.string.new_dialog_done), toast())
        // After a new chat only one item is left, the greeting checked at the end of the drawer
        // test.
        assertEquals(1, messages.adapter!!.itemCount)
        main.ask("Как выучить испанский", 2)

        main.click(R.id.menu)
        // The newest conversation is listed first.
        waitFor { nav.texts(R.id.chat_title) == listOf("Как выучить испанский", "Как вырастить томаты") }
        // The upper-case query still matches the lower-case title, so the filter ignores case.
        main.type(R.id.nav_search, "ТОМАТ")
        waitFor { nav.texts(R.id.chat_title) == listOf("Как вырастить томаты") }
        nav.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { messages.texts(R.id.bubble).getOrNull(1) == "Как вырастить томаты" }

        // Clearing the search brings both back in the same order, so position 0 is still the
        // Spanish conversation and it is the one deleted.
        main.type(R.id.nav_search, "")
        waitFor { nav.texts(R.id.chat_title).size == 2 }
        nav.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.delete_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Both the toast and the shorter list are awaited, because deleting finishes only after
        // the service answers.
        waitFor { toast() == app.getString(R.string.delete_done) && nav.texts(R.id.chat_title).size == 1 }
        assertEquals("Как вырастить томаты", history().getJSONObject(0).getString("title"))
        assertEquals(1, history().length())

        main.click(R.id.nav_new)
        assertEquals(app.getString(R.string.new_dialog_done), toast())
        // The drawer's own new-chat control also leaves only the greeting bubble.
        waitFor { messages.texts(R.id.bubble) == listOf(app.getString(R.string.greeting_assistant)) }
    }
}
