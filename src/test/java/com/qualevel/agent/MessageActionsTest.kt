/*
 * Checks the copy, speak and repeat actions on chat answers. The local done helper waits until the
 * list has a given number of items and the last one shows its actions; items are read by adapter
 * position on a fixed-size screen. Speaking is tried before and after the text-to-speech engine
 * reports that it is ready, and the engine's shadow is used to start it by hand.
 */
package com.qualevel.agent

import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * A fixed screen size keeps every bubble laid out, so holders are found by adapter position.
 */
@Config(qualifiers = "w360dp-h800dp")
class MessageActionsTest : AppTest() {

    /** Job 9: copy, speak (before and after the engine is ready) and repeat on an answer. */
    @Test
    fun answerActionsCopySpeakAndRepeat() {
        val main = open<MainActivity>()
        val list = main.findViewById<RecyclerView>(R.id.messages)
        fun item(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
        // True only when item i is the last item and its action row is visible.
        fun done(i: Int) = list.adapter!!.itemCount == i + 1 &&
            item(i)?.findViewById<View>(R.id.actions)?.visibility == View.VISIBLE
        fun tap(i: Int, id: Int) = check(item(i)!!.findViewById<View>(id).performClick())
        fun bubble(i: Int) = item(i)!!.findViewById<TextView>(R.id.bubble).text.toString()

        waitFor { done(0) }
        // Repeat on the greeting, the only item, finds nothing to repeat.
        tap(0, R.id.btn_repeat)
        assertEquals(app.getString(R.string.repeat_nothing), toast())

        main.type(R.id.input, "Как вырастить томаты")
        main.click(R.id.send)
        // Position 1 is the question and 2 the answer.
        waitFor { done(2) }
        val answer = bubble(2)

        tap(2, R.id.btn_copy)
        assertEquals(app.getString(R.string.copy_done), toast())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(answer, clip.toString())

        // Until the engine has reported ready, speaking gives the unavailable toast.
        tap(2, R.id.btn_speak)
        assertEquals(app.getString(R.string.speak_unavailable), toast())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports a successful start of the engine by hand, after which the text is spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        tap(2, R.id.btn_speak)
        assertEquals(answer, tts.lastSpokenText)

        // Repeat sends the question again, adding it at 3 and an answer at 4; the answer text
        // matches the first one.
        tap(2, R.id.btn_repeat)
        waitFor { done(4) }
        assertEquals("Как вырастить томаты", bubble(3))
        assertEquals(answer, bubble(4))
    }
}
