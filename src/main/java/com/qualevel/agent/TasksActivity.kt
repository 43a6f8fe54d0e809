/*
 * Shows the user's task list from the backend and runs the queued tasks one after another from the
 * client. onResume calls drain, which reloads the list through ApiClient and calls runNext while
 * any item is queued. Each run callback calls drain again, so the queue advances one task per
 * round trip until nothing is queued or a call fails. The running flag, touched only on the UI
 * thread, stops runNext and runOne from overlapping. Creating and deleting tasks also end in
 * drain, and the adapter reads items and opened directly.
 */
package com.qualevel.agent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lista de tareas del usuario, sincronizadas con el Worker.
 * Añadir, ejecutar (una o toda la cola) y borrar. Tocar una tarea pendiente la corre;
 * mantener pulsado pide confirmación para borrarla.
 */
class TasksActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    /**
     * Replaced wholesale by drain and read by position in the adapter, so it changes only on the
     * UI thread and is followed by a notify.
     */
    private val items = mutableListOf<TaskItem>()
    private val adapter = TaskAdapter()
    /**
     * Holds task ids rather than positions, so an expanded row stays expanded after drain replaces
     * items.
     */
    private val opened = mutableSetOf<String>()   // qué resultados están desplegados
    /**
     * Set when a run request is sent and cleared in its UI-thread callback.
     */
    private var running = false

    private lateinit var empty: TextView
    private lateinit var hint: TextView
    private val base: String get() = BuildConfig.BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tasks)
        prefs = Prefs(this)
        empty = findViewById(R.id.tasks_empty)
        hint = findViewById(R.id.tasks_hint)
        findViewById<TextView>(R.id.tasks_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tasks_add).setOnClickListener { askNew() }
        findViewById<RecyclerView>(R.id.tasks_list).apply {
            layoutManager = LinearLayoutManager(this@TasksActivity)
            adapter = this@TasksActivity.adapter
        }
    }

    /**
     * Reloading on every resume restarts the queue after a failure stopped it or after the screen
     * was left.
     */
    override fun onResume() { super.onResume(); drain() }

    /** Recarga la lista; si hay pendientes, sigue corriéndolas solo (la cola continua). */
    private fun drain() {
        // The callback is posted with runOnUiThread before it touches views. On failure the old
        // items stay shown and the queue does not advance.
        ApiClient.taskList(base, prefs.token, prefs.owner) { result ->
            runOnUiThread {
                val list = result.getOrNull()
                if (list == null) {
                    toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message ?: ""))
                    return@runOnUiThread
                }
                items.clear(); items.addAll(list)
                adapter.notifyDataSetChanged()
                empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                // With two queued tasks the chain is drain, runNext, drain, runNext, drain; the
                // last drain finds none queued and restores the hint.
                if (items.any { it.queued }) runNext() else hint.text = getString(R.string.tasks_hint)
            }
        }
    }

    /** Corre la siguiente tarea pendiente. */
    private fun runNext() {
        // A drain that fires during a run, such as one after create, starts nothing; the running
        // call's own callback drains again.
        if (running) return
        running = true
        hint.text = getString(R.string.tasks_running)
        // A null id names no task, so which pending task runs is left to the backend.
        ApiClient.taskRun(base, prefs.token, prefs.owner, null) { result ->
            runOnUiThread {
                // Cleared before drain so that drain's runNext can start the next task.
                running = false
                if (result.isFailure) {
                    // After a failure the loop stops until the next drain from resume, create,
                    // delete or runOne.
                    hint.text = getString(R.string.tasks_hint)
                    toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message ?: ""))
                    return@runOnUiThread
                }
                drain() // recarga y sigue con la siguiente pendiente
            }
        }
    }

    private fun askNew() {
        val input = EditText(this).apply { hint = getString(R.string.tasks_new_hint) }
        val wrap = FrameLayout(this).apply {
            // Converts 20dp to pixels; at density 2.0 the padding is 40px on each side and 20px on
            // top.
            val p = (20 * resources.displayMetrics.density).toInt(); setPadding(p, p / 2, p, 0); addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.tasks_new_title).setView(wrap)
            .setPositiveButton(R.string.tasks_add) { _, _ -> create(input.text.toString().trim()) }
            .setNegativeButton(R.string.delete_no, null).show()
    }

    private fun create(text: String) {
        // The dialog already trimmed the text, so whitespace-only input is rejected here without a
        // network call.
        if (text.isBlank()) { toast(getString(R.string.tasks_need_text)); return }
        ApiClient.taskCreate(base, prefs.token, prefs.owner, text) { result ->
            runOnUiThread {
                if (result.isFailure) { toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message ?: "")); return@runOnUiThread }
                toast(getString(R.string.tasks_queued))
                drain() // recarga; las pendientes se corren solas
            }
        }
    }

    /** Corre una tarea concreta, aunque no le toque en la cola. */
    private fun runOne(task: TaskItem) {
        // Shares the running flag with runNext, so a tap during an automatic run is silently
        // ignored.
        if (running) return
        running = true
        hint.text = getString(R.string.tasks_running)
        ApiClient.taskRun(base, prefs.token, prefs.owner, task.id) { result ->
            runOnUiThread {
                running = false
                // Unlike runNext, this resets the hint and drains even on failure, so the
                // remaining queued tasks keep running.
                hint.text = getString(R.string.tasks_hint)
                if (result.isFailure) toast(getString(R.string.error_prefix) + " " + (result.exceptionOrNull()?.message ?: ""))
                drain()
            }
        }
    }

    private fun askDelete(task: TaskItem) {
        AlertDialog.Builder(this)
            .setTitle(R.string.tasks_delete_title).setMessage(task.text)
            .setPositiveButton(R.string.delete_yes) { _, _ -> delete(task) }
            .setNegativeButton(R.string.delete_no, null).show()
    }

    private fun delete(task: TaskItem) {
        ApiClient.taskDelete(base, prefs.token, prefs.owner, task.id) { result ->
            runOnUiThread {
                // Only an explicit true counts as deleted; false and failure both show the failure
                // toast and skip the reload.
                if (result.getOrNull() == true) { toast(getString(R.string.tasks_deleted)); drain() }
                else toast(getString(R.string.tasks_delete_failed))
            }
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private inner class TaskAdapter : RecyclerView.Adapter<TaskAdapter.Holder>() {
        inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
            val text: TextView = v.findViewById(R.id.row_text)
            val status: TextView = v.findViewById(R.id.row_status)
            val result: TextView = v.findViewById(R.id.row_result)
            val more: TextView = v.findViewById(R.id.row_more)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val t = items[position]
            val ctx = holder.itemView.context
            holder.text.text = t.text
            // done wins over status; any status other than running or failed shows as in queue.
            holder.status.text = when {
                t.done -> ctx.getString(R.string.tasks_done)
                t.status == "running" -> ctx.getString(R.string.tasks_working)
                t.status == "failed" -> ctx.getString(R.string.tasks_failed)
                else -> ctx.getString(R.string.tasks_in_queue)
            }

            // Captured at bind time; the toggle below flips it and notifyItemChanged rebinds the
            // row with the new state.
            val showing = t.id in opened
            // A blank result hides the toggle too, so such a row cannot be expanded.
            if (t.result.isBlank()) {
                holder.result.visibility = View.GONE
                holder.more.visibility = View.GONE
            } else {
                holder.result.visibility = if (showing) View.VISIBLE else View.GONE
                holder.more.visibility = View.VISIBLE
                holder.result.text = t.result
                holder.more.text = ctx.getString(if (showing) R.string.tasks_hide_result else R.string.tasks_show_result)
            }
            holder.more.setOnClickListener {
                if (showing) opened.remove(t.id) else opened.add(t.id)
                // The bound position stays valid because items change only in drain, which rebinds
                // every row.
                notifyItemChanged(position)
            }
            // Only queued tasks react to a tap. The long press returns true so the press is
            // consumed and no click fires.
            holder.itemView.setOnClickListener { if (t.queued) runOne(t) }
            holder.itemView.setOnLongClickListener { askDelete(t); true }
        }
    }
}
