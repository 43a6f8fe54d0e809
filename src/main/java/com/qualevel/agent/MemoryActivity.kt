/*
 * Lists the facts the server remembers for the current owner and lets the user forget one, or all
 * of them after a confirmation. load fetches the list through ApiClient.memoryList and rebuilds
 * the rows. Each row's forget link and the confirmed dialog both go through forget, which calls
 * ApiClient.memoryForget and then reloads whatever the outcome, so the list is re-read after every
 * attempt. Callbacks are moved to the main thread before any view is touched. A status line shows
 * loading, empty or error text and is hidden when there is none.
 */
package com.qualevel.agent

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Что сервер помнит о владельце: список фактов, забыть один или все. */
class MemoryActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var list: LinearLayout
    private lateinit var status: TextView
    private val base: String get() = BuildConfig.BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memory)
        prefs = Prefs(this)
        list = findViewById(R.id.memory_list)
        status = findViewById(R.id.memory_status)
        findViewById<View>(R.id.memory_back).setOnClickListener { finish() }
        findViewById<View>(R.id.memory_forget_all).setOnClickListener {
            // Forgetting everything is the only action behind a confirmation; a single fact is
            // forgotten on one tap.
            AlertDialog.Builder(this)
                .setTitle(R.string.memory_all_title)
                .setPositiveButton(R.string.delete_yes) { _, _ -> forget(null) }
                .setNegativeButton(R.string.delete_no, null)
                .show()
        }
        load()
    }

    private fun load() {
        showStatus(getString(R.string.memory_loading))
        ApiClient.memoryList(base, prefs.token, prefs.owner) { result ->
            runOnUiThread {
                // Old rows are cleared before the result is checked, so a failed reload leaves an
                // empty list under the error text.
                list.removeAllViews()
                val facts = result.getOrElse {
                    showStatus(getString(R.string.error_prefix) + " " + it.message.orEmpty())
                    return@runOnUiThread
                }
                facts.forEach { list.addView(row(it)) }
                showStatus(if (facts.isEmpty()) getString(R.string.memory_empty) else null)
            }
        }
    }

    private fun row(fact: MemoryFact): View {
        // This is 14 dp in pixels. At density 3.0 it is 42 px, giving 21 px above and below each
        // row and 42 px before the forget link.
        val pad = (14 * resources.displayMetrics.density).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, pad / 2, 0, pad / 2)
            addView(TextView(context).apply {
                // Width 0 with weight 1 gives the fact text all the space left after the forget
                // link, so long facts wrap instead of pushing the link off screen.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = fact.text
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            })
            addView(TextView(context).apply {
                text = getString(R.string.memory_forget)
                setPadding(pad, 0, 0, 0)
                setTextColor(ContextCompat.getColor(context, R.color.danger))
                setOnClickListener { forget(fact) }
            })
        }
    }

    /** A null fact forgets them all. */
    private fun forget(fact: MemoryFact?) {
        // A null fact sends a null id with all = true; any other fact sends its id with all =
        // false.
        ApiClient.memoryForget(base, prefs.token, prefs.owner, fact?.id, all = fact == null) { result ->
            runOnUiThread {
                if (result.isSuccess) {
                    toast(getString(if (fact == null) R.string.memory_cleared else R.string.memory_forgot))
                } else {
                    toast(getString(R.string.error_prefix) + " " + result.exceptionOrNull()?.message.orEmpty())
                }
                // The list is reloaded after success and failure alike.
                load()
            }
        }
    }

    private fun showStatus(text: String?) {
        status.text = text.orEmpty()
        // Null, empty or blank text hides the line with GONE, so it takes no space.
        status.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
