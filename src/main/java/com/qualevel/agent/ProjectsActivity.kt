/*
 * Lists the user's saved apps followed by server projects, and lets each entry be opened,
 * continued, shared or deleted. Both lists are fetched through ApiClient with the stored token and
 * owner, and every callback is moved onto the UI thread before views or the shared items list are
 * touched. A positive files count marks an entry as a project, which is addressed by a server URL;
 * any other entry is an app whose HTML is fetched by id first. Continuing hands the entry back to
 * the calling activity through setResult and finishes, while a successful delete reloads the whole
 * list.
 */
package com.qualevel.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lista sačuvanih app-ova i projekata sa servera: otvaranje, nastavak rada,
 * dijeljenje i brisanje.
 */
class ProjectsActivity : AppCompatActivity() {

    /**
     * Supplies the token and owner sent with every ApiClient call, so it must be set before load
     * runs.
     */
    private lateinit var prefs: Prefs
    private lateinit var empty: TextView
    /**
     * This same list instance is given to the adapter, so load refills it in place instead of
     * replacing it.
     */
    private val items = mutableListOf<AppSummary>()
    private lateinit var adapter: AppAdapter
    /**
     * Used as the prefix for server links; for an id of 42 the project link ends in /project/42.
     */
    private val base get() = BuildConfig.BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_projects)
        prefs = Prefs(this)
        empty = findViewById(R.id.projects_empty)

        findViewById<TextView>(R.id.projects_back).setOnClickListener { finish() }

        // The row callbacks are passed in this order: open, continue, share and delete
        // confirmation.
        adapter = AppAdapter(
            items,
            { open(it) },
            { cont(it) },
            { share(it) },
            { confirmDel(it) })
        val list = findViewById<RecyclerView>(R.id.projects_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // Runs after the adapter is attached, so notifyDataSetChanged reaches a RecyclerView that
        // is already showing it.
        load()
    }

    // Prvo se učitaju app-ovi, pa projekti; greška kod projekata se ne prijavljuje.
    private fun load() {
        val hint = findViewById<TextView>(R.id.projects_hint)
        setLoading(hint, getString(R.string.apps_loading))
        // If the app list fails, the project request is never made and items keep their previous
        // contents.
        ApiClient.appList(base, prefs.token, prefs.owner) { result ->
            runOnUiThread {
                hint.visibility = View.GONE
                val apps = result.getOrNull()
                if (apps == null) {                          // greška liste → poruka
                    hint.visibility = View.GONE
                    toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message.orEmpty()))
                    return@runOnUiThread
                }
                // The project request starts only after apps arrived, so projects are never shown
                // without the app list.
                ApiClient.projectList(base, prefs.token, prefs.owner) { pr ->   // projekti su bonus
                    runOnUiThread {
                        hint.visibility = View.GONE
                        // Clearing and refilling happen in one UI-thread block with apps first; if
                        // projects fail they count as empty, so 3 apps and a failed project call
                        // give 3 rows.
                        items.clear(); items.addAll(apps); items.addAll(pr.getOrNull().orEmpty())
                        adapter.notifyDataSetChanged()
                        // The empty label appears only when both sources together produced no
                        // entries.
                        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }
    /**
     * Shows the hint view with the given text; the load callbacks hide it again.
     */
    private fun setLoading(tv: TextView, text: String) { tv.text = text; tv.visibility = View.VISIBLE }

    /** Projekat (files > 0) se otvara preko linka na serveru; app se dohvati
        i otvara kao HTML u runneru. */
    private fun open(a: AppSummary) {
        // An entry with files = 2 opens its server URL directly, while files = 0 first fetches the
        // app's HTML by id.
        if (a.files > 0) {                                   // projekat → app-link na serveru
            startActivity(Intent(this, AppRunnerActivity::class.java)
                .putExtra(AppRunnerActivity.EXTRA_URL, "$base/project/${a.id}").putExtra(AppRunnerActivity.EXTRA_TITLE, a.title))
            return
        }
        ApiClient.appGet(base, prefs.token, prefs.owner, a.id) { result ->
            runOnUiThread {
                // On failure only a toast with the error message is shown and no runner is
                // started.
                val d = result.getOrNull() ?: return@runOnUiThread toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message.orEmpty()))
                startActivity(Intent(this, AppRunnerActivity::class.java)
                    .putExtra(AppRunnerActivity.EXTRA_HTML, d.html).putExtra(AppRunnerActivity.EXTRA_TITLE, d.title))
            }
        }
    }

    /**
     * The caller receives RESULT_OK only on success; if the fetch fails, a toast is shown and this
     * screen stays open.
     */
    private fun cont(a: AppSummary) {
        if (a.files > 0) {   // projekat: vraća se samo id i oznaka projekta
            // A project result carries no HTML; the caller tells the two kinds apart by the
            // EXTRA_PROJECT flag.
            setResult(RESULT_OK, Intent()
                .putExtra(EXTRA_ID, a.id).putExtra(EXTRA_TITLE, a.title).putExtra(EXTRA_PROJECT, true))
            finish()
            return
        }
        // Unlike a project, an app must be fetched first because the returned result has to carry
        // its HTML.
        ApiClient.appGet(base, prefs.token, prefs.owner, a.id) { result ->
            runOnUiThread {
                val d = result.getOrNull() ?: return@runOnUiThread toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message.orEmpty()))
                // app: vraća se id, naslov i HTML
                setResult(RESULT_OK, Intent()
                    .putExtra(EXTRA_ID, d.id).putExtra(EXTRA_TITLE, d.title).putExtra(EXTRA_HTML, d.html))
                finish()
            }
        }
    }

    /** Dijeli link na app sa servera. */
    private fun share(a: AppSummary) {
        // The shared text puts the title on the first line and the link on the second.
        val link = "$base/app/${a.id}"
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, a.title)
            putExtra(Intent.EXTRA_TEXT, a.title + "\n" + link)
        }, getString(R.string.share_title)))
    }

    /**
     * Deletion runs only from the positive button; the negative button has no listener and just
     * closes the dialog.
     */
    private fun confirmDel(a: AppSummary) {
        AlertDialog.Builder(this)
            .setTitle(R.string.apps_delete_title)
            .setMessage(a.title)
            .setPositiveButton(R.string.delete_yes) { _, _ -> del(a) }
            .setNegativeButton(R.string.delete_no, null)
            .show()
    }

    private fun del(a: AppSummary) {
        ApiClient.appDelete(base, prefs.token, prefs.owner, a.id) { result ->
            runOnUiThread {
                // Only a result of exactly true counts as success, and success reloads the list
                // from the server instead of removing the row locally.
                if (result.getOrNull() == true) { toast(getString(R.string.apps_delete_done)); load() }
                else toast(getString(R.string.apps_delete_failed))
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Keys for the result intent, which the calling activity reads back to tell an app from a
     * project.
     */
    companion object {
        const val EXTRA_HTML = "html"
        const val EXTRA_ID = "id"
        const val EXTRA_PROJECT = "project"
        const val EXTRA_TITLE = "title"
    }
}
