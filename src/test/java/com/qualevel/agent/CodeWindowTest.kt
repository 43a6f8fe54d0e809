/*
 * Tests the top bar's save button together with CodeActivity. With no code yet, the button only
 * toasts result_no_code and starts nothing. After an app is built, it opens the code window;
 * there, copy puts the exact code on the clipboard and save writes it to Downloads.
 */
package com.qualevel.agent

import android.content.ClipboardManager
import android.os.Environment.DIRECTORY_DOWNLOADS
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CodeWindowTest : AppTest() {

    /** Job 8: save_top opens the answer's code; the window copies it and saves it as a file. */
    @Test
    fun topBarOpensCodeWindowWhichCopiesAndSaves() {
        val main = open<MainActivity>()
        main.click(R.id.save_top)
        assertEquals(app.getString(R.string.result_no_code), toast())
        assertEquals(null, nextStarted())

        main.type(R.id.input, "Сделай приложение таймер")
        main.click(R.id.send)
        // Polling the service's app list rather than the UI makes sure the app exists before
        // save_top is tapped.
        waitFor { service("/app/list?owner=${prefs.owner}").getJSONArray("apps").length() == 1 }
        main.click(R.id.save_top)
        val intent = nextStarted()!!
        val code = intent.getStringExtra("code")!!
        assertTrue(code.contains("<h1>Таймер</h1>"))

        val window = open<CodeActivity>(intent)
        window.click(R.id.code_copy)
        assertEquals(app.getString(R.string.code_copied), toast())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(code, clip.toString())

        window.click(R.id.code_save)
        // The expected name implies that the window's title is the request text, with its spaces
        // turned into underscores.
        val file = File(app.getExternalFilesDir(DIRECTORY_DOWNLOADS), "Сделай_приложение_таймер.html")
        assertEquals(app.getString(R.string.code_saved, file.absolutePath), toast())
        assertEquals(code, file.readText())
    }
}
