/*
 * Turns a list of chat messages into RecyclerView rows. Each message gets a user or agent layout
 * by role, and its row is filled with optional pieces: thoughts, plan, steps, code, a built app in
 * a web view, images, avatar and action buttons. onBindViewHolder calls one bind method per piece
 * and then sets the bubble text. Because holders are recycled, each bind hides or empties its
 * views when the message lacks that piece. Msg fields such as expanded, codeOpen, appeared and
 * appLoaded hold UI state that is written here and read on the next bind. Toggles flip that state
 * and call notifyItemChanged to rebind, and button taps go to the constructor callbacks along with
 * the message.
 */
package com.qualevel.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

/**
 * The list is held as given and its elements are mutated in place by the toggles, so the caller
 * and the adapter share the same Msg objects.
 */
class ChatAdapter(
    private val items: List<Msg>,
    private val onRun: (Msg) -> Unit,
    private val onSaveCode: (Msg) -> Unit,
    private val onShare: (Msg) -> Unit,
    private val onSpeak: (Msg) -> Unit,
    private val onCopy: (Msg) -> Unit,
    private val onRepeat: (Msg) -> Unit
) : RecyclerView.Adapter<ChatAdapter.Holder>() {

    private companion object {
        private const val TYPE_USER = 1
        private const val TYPE_AGENT = 0
        /**
         * Code shorter than this counts as no app in bindResult. For example, 150 characters of
         * code and no link hide the whole result block.
         */
        private const val MIN_CODE = 200
        /**
         * Compared with item.target to decide whether siteUrl may serve as the result link.
         */
        private const val SITE = "site"

        /** The avatar, decoded once and cached. */
        var avatar: Bitmap? = null

        /**
         * Returns the cached bitmap when set; otherwise it decodes the resource and caches only a
         * non-null result, so a failed decode is tried again on the next bind.
         */
        fun avatarBitmap(context: Context): Bitmap? {
            avatar?.let { return it }
            val bmp = BitmapFactory.decodeResource(context.resources, R.drawable.avatar)
            if (bmp != null) avatar = bmp
            return bmp
        }
    }

    /**
     * Any role other than exactly "user" gets the agent layout.
     */
    override fun getItemViewType(position: Int) =
        if (items[position].role == "user") TYPE_USER else TYPE_AGENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The two layouts contain different views, which is why most Holder fields are nullable.
        val layout = if (viewType == TYPE_USER) R.layout.item_user else R.layout.item_agent
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context

        // Each bind returns early when its views are absent from this layout, so the same sequence
        // serves both row types.
        bindThoughts(holder, item, context)
        bindPlan(holder, item)
        bindSteps(holder, item)
        bindCode(holder, item, position)
        bindResult(holder, item)
        bindImage(holder, item)
        bindAttached(holder, item)
        bindAvatar(holder)
        bindActions(holder, item)

        // While streaming, show animated waiting copy instead of a blank bubble.
        val textToShow = animatedText(item, context)
        holder.text.text = textToShow
        holder.text.visibility = if (textToShow.isBlank()) View.GONE else View.VISIBLE
        // The dots appear only while streaming with nothing to show, for example a streaming
        // message with no text and a blank status.
        holder.dots?.visibility = if (textToShow.isBlank() && item.streaming) View.VISIBLE else View.GONE
        appearOnce(holder.itemView, item)
    }

    /**
     * The row fades and slides in only the first time its message is bound. Later binds, including
     * a recycled holder, reset alpha and translation so the row is never left partly faded.
     */
    private fun appearOnce(view: View, item: Msg) {
        if (item.appeared) {
            view.alpha = 1f
            view.translationY = 0f
            return
        }
        // The flag is set before animating, so the frequent rebinds during streaming do not
        // restart the animation.
        item.appeared = true
        // 18dp in pixels; at density 2 the row starts 36px lower.
        val distance = 18f * view.resources.displayMetrics.density
        view.alpha = 0f
        view.translationY = distance
        view.animate().alpha(1f).translationY(0f).setDuration(220)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    /** Shows the agent avatar as a circle; the bitmap is decoded only once. */
    private fun bindAvatar(holder: Holder) {
        // User rows have no avatar view, so nothing is done for them.
        val avatar = holder.avatar ?: return
        val context = holder.itemView.context
        val bmp = avatarBitmap(context)
        if (bmp == null) { avatar.visibility = View.GONE; return }
        val round = RoundedBitmapDrawableFactory.create(
            holder.itemView.resources, bmp)
        round.isCircular = true
        avatar.setImageDrawable(round)
    }

    /** The model's thoughts: collapsed, expandable on tap. */
    private fun bindThoughts(holder: Holder, item: Msg, context: Context) {
        // If any of the three views is missing from the layout, the whole thoughts section is
        // skipped.
        val block = holder.thoughtsBlock ?: return
        val toggle = holder.thoughtsToggle ?: return
        val body = holder.thoughts ?: return
        val t = item.thoughts
        if (t.isNullOrBlank()) {
            block.visibility = View.GONE
            return
        }
        block.visibility = View.VISIBLE
        body.visibility = if (item.expanded) View.VISIBLE else View.GONE
        body.text = t

        val arrow = if (item.expanded) "▾" else "▸"
        // The dot appears on even ticks only, so it blinks as tick advances while streaming.
        val live = if (item.streaming && item.tick % 2 == 0) " ●" else ""
        toggle.text = "$arrow ${context.getString(R.string.thoughts_label)}$live"

        toggle.setOnClickListener {
            // The position is read at tap time rather than captured at bind, because the holder
            // may have moved since; NO_POSITION means the row is being removed.
            val position = holder.bindingAdapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            items[position].expanded = !items[position].expanded
            notifyItemChanged(position)
        }
    }

    /** Loads the image off-UI; the tag guards against a recycled holder getting another's picture. */
    private fun bindImage(holder: Holder, item: Msg) {
        val view = holder.image ?: return
        val url = item.imageUrl
        if (url.isNullOrBlank()) {
            view.visibility = View.GONE
            // Clearing the tag makes any pending load for an earlier URL fail its check and be
            // dropped.
            view.tag = null
            view.setImageDrawable(null)
            return
        }
        view.visibility = View.VISIBLE
        view.tag = url
        // The previous message's picture goes before the load, which may take a while.
        view.setImageDrawable(null)
        ImageLoader.load(url) { bmp ->
            if (view.tag != url) return@load
            if (bmp == null) view.visibility = View.GONE else view.setImageBitmap(bmp)
        }
    }

    /** The code sits behind a toggle showing its line count; tapping opens or closes it. */
    private fun bindCode(holder: Holder, item: Msg, position: Int) {
        val toggle = holder.codeToggle ?: return
        val body = holder.codeBody ?: return
        val scroll = holder.codeScroll ?: return
        val code = item.code
        if (code.isNullOrBlank()) {
            toggle.visibility = View.GONE
            scroll.visibility = View.GONE
            return
        }

        // Newlines plus one, so "a\nb" gives 2 and a trailing newline adds an extra line.
        val lines = code.count { it == '\n' } + 1
        toggle.visibility = View.VISIBLE
        toggle.isSelected = item.codeOpen
        toggle.text = if (item.codeOpen)
            holder.itemView.context.getString(R.string.code_hide, lines)
        else
            holder.itemView.context.getString(R.string.code_show, lines)

        body.text = code
        scroll.visibility = if (item.codeOpen) View.VISIBLE else View.GONE

        toggle.setOnClickListener {
            item.codeOpen = !item.codeOpen
            // The position here is the one captured at bind time, checked against the list size
            // before notifying.
            if (position >= 0 && position < items.size) notifyItemChanged(position)
        }
    }

    /**
     * The built app of an agent message: its label, its address, the app itself in a small web
     * view, and run, code and share buttons. Code under MIN_CODE characters is no app.
     */
    private fun bindResult(holder: Holder, item: Msg) {
        val block = holder.resultBlock ?: return
        // Missing code becomes length 0, which is below MIN_CODE.
        val code = item.code.orEmpty()
        val hasCode = code.length >= MIN_CODE
        // A non-blank projectUrl wins; otherwise siteUrl is used only when the target is SITE. A
        // blank projectUrl with a site target falls through to siteUrl.
        val link = item.projectUrl?.takeIf { it.isNotBlank() }
            ?: item.siteUrl?.takeIf { it.isNotBlank() && item.target == SITE }
        // Hidden for user rows, and for agent rows with neither enough code nor a link.
        if (item.role == "user" || (!hasCode && link == null)) {
            block.visibility = View.GONE
            return
        }
        block.visibility = View.VISIBLE
        val context = holder.itemView.context
        holder.resultLabel?.text = context.getString(
            when {
                item.publishing -> R.string.result_publishing
                item.projectUrl != null -> R.string.result_project
                else -> R.string.result_ready
            }
        )
        holder.resultLink?.text = link.orEmpty()
        holder.resultLink?.visibility = if (link == null) View.GONE else View.VISIBLE

        holder.resultWebBox?.visibility = if (hasCode) View.VISIBLE else View.GONE
        val web = holder.resultWeb
        // Loaded once per message; the tag tells a recycled holder that it shows another one.
        if (hasCode && web != null && (!item.appLoaded || web.tag !== item)) {
            item.appLoaded = true
            web.tag = item
            web.settings.javaScriptEnabled = true
            // The code is served with AppRunnerActivity.APP_ORIGIN as its base URL, giving the
            // page that origin.
            web.loadDataWithBaseURL(AppRunnerActivity.APP_ORIGIN, code, "text/html", "utf-8", null)
        }

        // Listeners are replaced on every bind so they capture the current message, not one from a
        // previous use of the holder.
        holder.btnRun?.setOnClickListener { onRun(item) }
        holder.btnSave?.setOnClickListener { onSaveCode(item) }
        holder.btnShare?.setOnClickListener { onShare(item) }
    }

    /** The agent's plan as a numbered list. */
    private fun bindPlan(holder: Holder, item: Msg) {
        val view = holder.plan ?: return
        if (item.planSteps.isEmpty()) { view.visibility = View.GONE; return }
        // Numbering starts at 1, e.g. ["a", "b"] becomes "1. a" and "2. b".
        val numbered = item.planSteps.mapIndexed { index, step -> "${index + 1}. $step" }
        view.visibility = View.VISIBLE
        view.text = holder.itemView.context.getString(R.string.plan_title) + "\n" +
            numbered.joinToString("\n")
    }

    private fun bindSteps(holder: Holder, item: Msg) {
        val view = holder.steps ?: return
        // Blank steps are dropped first, so lastIndex points at the last non-blank step.
        val steps = item.steps.filter { it.isNotBlank() }
        if (steps.isEmpty()) { view.visibility = View.GONE; return }
        view.visibility = View.VISIBLE
        // The last is live while the stream runs. Once streaming ends everything is ✓.
        val lines = steps.mapIndexed { index, step ->
            val live = item.streaming && index == steps.lastIndex
            (if (live) "▸" else "✓") + " " + step
        }
        view.text = lines.joinToString("\n")
    }

    /** A photograph attached by the user — separate from [bindImage], which is what the reply draws. */
    private fun bindAttached(holder: Holder, item: Msg) {
        val view = holder.userImage ?: return
        val bmp = item.preview
        // The drawable is cleared so a recycled holder does not keep another message's photo.
        if (bmp == null) { view.visibility = View.GONE; view.setImageDrawable(null); return }
        view.visibility = View.VISIBLE
        view.setImageBitmap(bmp)
    }

    /** Actions only on complete and non-empty agent messages. */
    private fun bindActions(holder: Holder, item: Msg) {
        val row = holder.actions ?: return
        // Shown only for finished agent messages with non-blank text. The listeners are still set
        // when the row is hidden.
        val agentDone = item.role != "user" && !item.streaming
        row.visibility = if (agentDone && item.text.isNotBlank()) View.VISIBLE else View.GONE

        holder.btnCopy?.setOnClickListener { onCopy(item) }
        holder.btnSpeak?.setOnClickListener { onSpeak(item) }
        holder.btnRepeat?.setOnClickListener { onRepeat(item) }
    }

    /**
     * While streaming, reveals the text gradually with a caret. Before any text
     * arrives, shows the status with animated trailing dots.
     */
    private fun animatedText(item: Msg, context: Context): String {
        // Finished messages show their full text with no caret.
        if (!item.streaming) return item.text
        if (item.text.isEmpty()) {
            val status = item.status?.trim()
            if (status.isNullOrBlank()) return ""
            // Existing trailing dots or ellipses are stripped, then 0 to 3 dots are added by tick.
            // For example, "Working..." at tick 6 becomes "Working..".
            return status.trimEnd('.', '…') + ".".repeat(item.tick % 4)
        }
        // revealed is clamped to the text length. For example, text "hello" with revealed 3 shows
        // "hel ▍".
        val shown = item.text.take(item.revealed.coerceIn(0, item.text.length))
        // Only the caret blinks, and only once the text is fully revealed.
        val caret = item.revealed < item.text.length || item.tick % 2 == 0
        return if (caret) "$shown ▍" else shown
    }

    override fun getItemCount() = items.size

    /**
     * Finds every view once per holder. Only text is non-nullable, so both layouts must contain
     * R.id.bubble.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.bubble)
        val userImage: ImageView? = v.findViewById(R.id.user_image)
        val avatar: ImageView? = v.findViewById(R.id.avatar)
        val dots: View? = v.findViewById(R.id.dots)
        val actions: View? = v.findViewById(R.id.actions)
        val btnCopy: View? = v.findViewById(R.id.btn_copy)
        val btnSpeak: View? = v.findViewById(R.id.btn_speak)
        val btnRepeat: View? = v.findViewById(R.id.btn_repeat)
        val thoughtsBlock: LinearLayout? = v.findViewById(R.id.thoughts_block)
        val thoughtsToggle: TextView? = v.findViewById(R.id.thoughts_toggle)
        val thoughts: TextView? = v.findViewById(R.id.thoughts)
        val resultBlock: LinearLayout? = v.findViewById(R.id.result_block)
        val resultLabel: TextView? = v.findViewById(R.id.result_label)
        val resultWebBox: View? = v.findViewById(R.id.result_web_box)
        val resultWeb: WebView? = v.findViewById(R.id.result_web)
        val resultLink: TextView? = v.findViewById(R.id.result_link)
        val btnRun: TextView? = v.findViewById(R.id.btn_run)
        val btnSave: TextView? = v.findViewById(R.id.btn_save_code)
        val btnShare: View? = v.findViewById(R.id.btn_share_code)
        val image: ImageView? = v.findViewById(R.id.bubble_image)
        val steps: TextView? = v.findViewById(R.id.bubble_steps)
        val plan: TextView? = v.findViewById(R.id.bubble_plan)
        val codeToggle: TextView? = v.findViewById(R.id.code_toggle)
        val codeBody: TextView? = v.findViewById(R.id.code_body)
        val codeScroll: View? = v.findViewById(R.id.code_scroll)
    }
}
