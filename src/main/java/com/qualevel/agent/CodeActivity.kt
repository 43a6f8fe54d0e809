/*
 * Shows code passed in the launching intent's "code" extra under a title from its "title" extra,
 * and offers three actions: going back, copying the code to the clipboard, and writing it to an
 * .html file in the app's external Downloads folder. The title is also the clip label and the
 * basis of the file name. Copy and save report their outcome with a short toast.
 */
package com.qualevel.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/** Окно кода: показать, скопировать, сохранить в файл .html. */
class CodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)
        val code = intent.getStringExtra("code").orEmpty()
        // A missing or blank title falls back to the code_title string, so the back label, the
        // clip label and the file name get that text instead of an empty one.
        val title = intent.getStringExtra("title").orEmpty().ifBlank { getString(R.string.code_title) }
        findViewById<TextView>(R.id.code_back).apply {
            text = "← $title"
            setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.code_text).text = code
        findViewById<View>(R.id.code_copy).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(title, code))
            toast(getString(R.string.code_copied))
        }
        findViewById<View>(R.id.code_save).setOnClickListener { save(title, code) }
    }

    private fun save(title: String, code: String) {
        runCatching {
            // Any throw inside runCatching ends in the code_save_failed toast instead of a crash,
            // including the error raised when no external files directory is available.
            val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("no storage")
            dir.mkdirs()
            // "Мой таймер!" is saved as "Мой_таймер.html".
            val name = title.replace(Regex("""[^\p{L}\p{N}_-]+"""), "_").trim('_').ifBlank { "app" }
            // An existing file with the same name is overwritten. The File is the block's result
            // so that the success toast can show its absolute path.
            File(dir, "$name.html").apply { writeText(code) }
        }.onSuccess { toast(getString(R.string.code_saved, it.absolutePath)) }
            .onFailure { toast(getString(R.string.code_save_failed)) }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
