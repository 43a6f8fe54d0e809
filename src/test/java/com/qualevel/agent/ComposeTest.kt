/*
 * Tests how the input area shapes what is sent: length, target and mode chips, quick phrases and
 * the abilities screen, photo and document attachments, and voice input. The helpers are
 * extensions on MainActivity that read items by position from the end of the list. Their ask waits
 * until send is enabled and the newest item shows its action row. Activities started for a result
 * are answered through Robolectric's shadow, so pickers and the speech recognizer never actually
 * run.
 */
package com.qualevel.agent

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A 2000 dp tall screen lets the RecyclerView lay out both the newest message and the one before
 * it.
 */
@Config(qualifiers = "h2000dp")
class ComposeTest : AppTest() {

    /**
     * fromEnd 0 is the last item; 1 is the one before it, which is the user's own message once an
     * answer has arrived.
     */
    private fun MainActivity.item(fromEnd: Int = 0): View? = findViewById<RecyclerView>(R.id.messages)
        .let { it.findViewHolderForAdapterPosition(it.adapter!!.itemCount - 1 - fromEnd)?.itemView }

    /**
     * Unlike isShown, this checks only the view's own visibility and ignores its parents.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Sends [text] and returns the finished answer's view. */
    private fun MainActivity.ask(text: String): View {
        type(R.id.input, text)
        click(R.id.send)
        waitFor { findViewById<View>(R.id.send).isEnabled && item()?.shown(R.id.actions) == true }
        return item()!!
    }

    /**
     * Takes the last activity started for a result and delivers the given code and data to it. It
     * returns that activity's intent so the caller can check what was started.
     */
    private fun MainActivity.result(code: Int, data: Intent?): Intent {
        val started = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(started, code, data)
        return started
    }

    private fun MainActivity.chip(id: Int) = findViewById<View>(id).isSelected

    /** Job 3: length chips, site target and spec mode go into the request. */
    @Test
    fun lengthTargetAndSpecShapeTheRequest() {
        val main = open<MainActivity>()
        main.click(R.id.len_short)
        main.click(R.id.target_site)
        main.click(R.id.mode_spec)
        assertEquals("short", prefs.length)
        // Picking spec mode after the site target leaves the site chip unselected, so the two do
        // not stay on together.
        assertTrue(main.chip(R.id.len_short) && !main.chip(R.id.len_normal) && main.chip(R.id.mode_spec) && !main.chip(R.id.target_site))
        assertEquals(app.getString(R.string.mode_spec_hint), main.findViewById<EditText>(R.id.input).hint)
        // With spec mode and short length, the answer is a spec of at most three numbered points,
        // with no result block and no code toggle.
        val spec = main.ask("калькулятор")
        assertTrue(spec.text(R.id.bubble).startsWith("Техническое задание") && "3. " in spec.text(R.id.bubble))
        assertFalse("4. " in spec.text(R.id.bubble) || spec.shown(R.id.result_block) || spec.shown(R.id.code_toggle))
        // The answer's thoughts must contain the mode, target and length the request carried.
        assertTrue("Режим «spec», цель «site», длина «short»" in spec.text(R.id.thoughts))

        main.click(R.id.target_chat)
        // Choosing the chat target turns spec mode off, and long length lets the answer reach a
        // sixth point.
        main.click(R.id.len_long)
        assertTrue(main.chip(R.id.len_long) && !main.chip(R.id.len_short) && main.chip(R.id.target_chat) && !main.chip(R.id.mode_spec))
        assertEquals(app.getString(R.string.hint_chat), main.findViewById<EditText>(R.id.input).hint)
        val chat = main.ask("что такое море")
        assertTrue("6. " in chat.text(R.id.bubble))
        assertTrue("Режим «chat», цель «chat», длина «long»" in chat.text(R.id.thoughts))
    }

    /** Job 4: quick chips append their phrase; an abilities card puts its phrase in, a cancel does not. */
    @Test
    fun templatesAndAbilitiesFillTheInput() {
        val main = open<MainActivity>()
        // Each quick chip appends its phrase, separated by a space from what is already typed.
        main.click(R.id.quick_find)
        main.click(R.id.quick_draw)
        assertEquals(app.getString(R.string.quick_find_text) + " " + app.getString(R.string.quick_draw_text), main.text(R.id.input))
        main.type(R.id.input, "")
        main.click(R.id.nav_abilities)
        val intent = shadowOf(main).peekNextStartedActivityForResult().intent
        val abilities = Robolectric.buildActivity(AbilitiesActivity::class.java, intent).setup().get()
        // Tapping the third card must finish AbilitiesActivity, with the card's phrase in its
        // result.
        abilities.findViewById<LinearLayout>(R.id.abilities_list).getChildAt(2).performClick()
        assertTrue(abilities.isFinishing)
        main.result(shadowOf(abilities).resultCode, shadowOf(abilities).resultIntent)
        assertEquals("Найди сейчас курс доллара к рублю", main.text(R.id.input))
        // A cancelled abilities screen leaves the input unchanged.
        main.click(R.id.nav_abilities)
        assertEquals(AbilitiesActivity::class.java.name, main.result(Activity.RESULT_CANCELED, null).component!!.className)
        assertEquals("Найди сейчас курс доллара к рублю", main.text(R.id.input))
    }

    /**
     * which is the row in the attach dialog, 0 for a photo and 1 for a document. The picker's
     * result then delivers uri.
     */
    private fun MainActivity.attach(which: Int, uri: Uri) {
        click(R.id.attach)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(getString(R.string.attach_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.listView.performItemClick(null, which, 0)
        result(Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Job 10: a photo goes with the next message and is shown in it; a document's text leads the next one. */
    @Test
    fun photoAndDocumentGoWithTheMessage() {
        val png = File(app.cacheDir, "p.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val main = open<MainActivity>()
        main.attach(0, Uri.fromFile(png))
        // The attach_hint toast shows once the photo is ready to go with the next message.
        waitFor { toast() == app.getString(R.string.attach_hint) }
        assertTrue(main.ask("что это").text(R.id.bubble).startsWith("Вижу картинку"))
        // item(1) is the user's message, which must show the attached photo.
        assertTrue(main.item(1)!!.shown(R.id.user_image))

        main.attach(1, RulesTest.docx(app, "c.docx"))
        waitFor { toast() == app.getString(R.string.doc_ready) }
        // The photo went with the previous message only, so this answer does not start with Вижу.
        assertFalse(main.ask("кратко").text(R.id.bubble).startsWith("Вижу"))
        val user = main.item(1)!!
        // The document's paragraphs, one per line and with & unescaped, lead the message. They are
        // framed by the file name and followed by the question.
        assertEquals("Документ «c.docx»:\n\nОдин & два\nТри\n\nВопрос: кратко", user.text(R.id.bubble))
        assertFalse(user.shown(R.id.user_image))
    }

    /** Job 11: speech fills the input; nothing heard says so. */
    @Test
    fun voiceFillsTheInput() {
        val main = open<MainActivity>()
        main.click(R.id.mic)
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("привет мир"))
        // The mic must start ACTION_RECOGNIZE_SPEECH for a result, and the recognized phrase fills
        // the input.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, main.result(Activity.RESULT_OK, heard).action)
        assertEquals("привет мир", main.text(R.id.input))
        main.click(R.id.mic)
        // An empty result list must show voice_no and keep the earlier text.
        main.result(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf()))
        assertEquals(app.getString(R.string.voice_no), toast())
        assertEquals("привет мир", main.text(R.id.input))
    }
}
