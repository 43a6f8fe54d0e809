/*
 * Checks the memory screen: two facts are stored through chat messages sent as the owner, then the
 * screen opened from the drawer lists them. One fact is forgotten through its row control, then
 * all of them after a confirm dialog, and the service is checked to hold none.
 */
package com.qualevel.agent

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test

class MemoryTest : UiTest() {

    /** Job 13: facts told in chat are listed from the drawer, one is forgotten, then all. */
    @Test
    fun memoryListsForgetsOneThenAll() {
        val owner = prefs.owner
        listOf("меня зовут Алекс", "я живу в Минске").forEach {
            // Each fact is sent in its own chat request starting "Запомни:"; the test expects each
            // one to come back as a listed fact.
            sync { cb -> ApiClient.chat(base, "auto", "chat", "chat", listOf(Msg("user", "Запомни: $it")), owner, cb = cb) }.getOrThrow()
        }
        val main = open<MainActivity>()
        main.click(R.id.nav_memory)
        val memory = follow<MemoryActivity>(nextStarted())
        val facts = memory.findViewById<LinearLayout>(R.id.memory_list)
        // Row i of the list; part 0 is the fact's text and part 1 the control that forgets it.
        fun fact(i: Int, part: Int) = (facts.getChildAt(i) as ViewGroup).getChildAt(part) as TextView
        waitFor { facts.childCount == 2 }
        assertEquals("меня зовут Алекс", fact(0, 0).text)

        // Forgetting the first fact moves the second one up to index 0.
        check(fact(0, 1).performClick())
        waitFor { toast() == str(R.string.memory_forgot) && facts.childCount == 1 }
        assertEquals("я живу в Минске", fact(0, 0).text)

        memory.click(R.id.memory_forget_all)
        dialog().run { assertEquals(str(R.string.memory_all_title), title()); ok() }
        waitFor { toast() == str(R.string.memory_cleared) && memory.text(R.id.memory_status) == str(R.string.memory_empty) }
        assertEquals(0, facts.childCount)
        assertEquals(0, service("/memory?owner=$owner").getJSONArray("facts").length())
    }
}
