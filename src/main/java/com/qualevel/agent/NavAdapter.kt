/*
 * Shows a list of conversation summaries as rows inflated from item_chat, each with the title and
 * a line joining an agent label to the message count; tap and long-press pass that row's summary
 * to the callbacks given at construction.
 */
package com.qualevel.agent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Slim list: title · where it was started · message count. Tap opens it. */
class NavAdapter(
    private val items: List<ConvSummary>,
    private val onClick: (ConvSummary) -> Unit,
    private val onLongClick: (ConvSummary) -> Unit
) : RecyclerView.Adapter<NavAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.chat_title)
        val meta: TextView = v.findViewById(R.id.chat_meta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val c = items[position]
        holder.title.text = c.title
        // Only the exact value "builder" picks the builder label; any other agent value falls back
        // to the assistant label.
        val agentName = when (c.agent) {
            "builder" -> holder.itemView.context.getString(R.string.tab_builder)
            else -> holder.itemView.context.getString(R.string.tab_assistant)
        }
        holder.meta.text = "$agentName · ${c.count}"
        holder.itemView.setOnClickListener { onClick(c) }
        // Returning true marks the long press as handled.
        holder.itemView.setOnLongClickListener { onLongClick(c); true }
    }
}
