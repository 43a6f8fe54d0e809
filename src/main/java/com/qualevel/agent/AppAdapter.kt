/*
 * Binds a fixed list of AppSummary items to item_app rows and routes each row's buttons and long
 * press to callbacks supplied by the owner. Each row shows the title and a meta line made of an
 * optional project kind, the version and a size. The adapter never changes the list; it only reads
 * the reference it was given, by position.
 */
package com.qualevel.agent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Адаптер списка приложений. */
class AppAdapter(
    private val items: List<AppSummary>,
    private val onOpen: (AppSummary) -> Unit,
    private val onContinue: (AppSummary) -> Unit,
    private val onShare: (AppSummary) -> Unit,
    private val onLongClick: (AppSummary) -> Unit
) : RecyclerView.Adapter<AppAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.app_title)
        val meta: TextView = v.findViewById(R.id.app_meta)
        val open: TextView = v.findViewById(R.id.app_open)
        val cont: TextView = v.findViewById(R.id.app_continue)
        val share: ImageView = v.findViewById(R.id.app_share)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context
        holder.title.text = item.title
        val version = ctx.getString(R.string.apps_version, item.version)
        // With files = 3 the meta line reads kind · version · size. With files of 0 or less, the
        // kind part and its separator are left out.
        val kind = if (item.files > 0) ctx.getString(R.string.project_kind) + " · " else ""
        holder.meta.text = "$kind$version · ${sizeText(item.size)}"
        holder.open.setOnClickListener { onOpen(item) }
        holder.cont.setOnClickListener { onContinue(item) }
        holder.share.setOnClickListener { onShare(item) }
        // Returning true marks the long press as handled.
        holder.itemView.setOnLongClickListener {
            onLongClick(item)
            true
        }
    }

    /**
     * Integer division truncates, so 1536 bytes shows as 1 КБ and 1023 shows as 1023 Б.
     */
    private fun sizeText(bytes: Int): String =
        if (bytes >= 1024) "${bytes / 1024} КБ" else "$bytes Б"

    override fun getItemCount(): Int = items.size
}
