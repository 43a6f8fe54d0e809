package com.qualevel.agent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale

/** Лента постов — автор, время, текст, картинка, лайк, действие по долгому нажатию. */
class PostAdapter(
    private val items: List<Post>,
    private val onLike: (Post) -> Unit,
    private val onAuthor: (Post) -> Unit,
    private val onLongClick: (Post) -> Unit
) : RecyclerView.Adapter<PostAdapter.Holder>() {

    /**
     * Views are looked up once per holder and reused across binds.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val author: TextView = v.findViewById(R.id.post_author)
        val time: TextView = v.findViewById(R.id.post_when)
        val text: TextView = v.findViewById(R.id.post_text)
        val image: ImageView = v.findViewById(R.id.post_image)
        val like: TextView = v.findViewById(R.id.post_like)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_post, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val post = items[position]
        holder.author.text = post.author
        holder.time.text = ago(post.createdAt)

        // Текст показываем, только если он есть (пост может быть «с одной картинкой»).
        holder.text.text = post.text
        // GONE rather than INVISIBLE, so an image-only post leaves no empty gap for the text.
        holder.text.visibility = if (post.text.isBlank()) View.GONE else View.VISIBLE

        bindImage(holder.image, post.image)

        // Zero or a negative count shows the bare heart.
        holder.like.text = if (post.likes > 0) "♥ ${post.likes}" else "♥"

        // Listeners are set on every bind so that they capture the current post, not the one the
        // recycled holder showed before.
        holder.like.setOnClickListener { onLike(post) }
        holder.author.setOnClickListener { onAuthor(post) }
        // Returning true consumes the long press.
        holder.itemView.setOnLongClickListener { onLongClick(post); true }
    }

    /**
     * Картинка подгружается в фоне. ВАЖНО: RecyclerView переиспользует holder'ы
     * при скролле, поэтому перед подстановкой сверяем, что изображение всё
     * ещё для нужного поста — иначе в ленте всплывёт «чужая» картинка.
     */
    private fun bindImage(view: ImageView, url: String) {
        if (url.isBlank()) {
            view.visibility = View.GONE
            // Clearing the tag makes any pending load for the previous URL fail its tag check.
            view.tag = null
            // Drops the old bitmap so a recycled holder doesn't show another post's image.
            view.setImageDrawable(null)
            return
        }
        // Restores visibility that a previous blank URL or failed load set to GONE.
        view.visibility = View.VISIBLE
        // The tag must be set before the load starts, because the callback compares against it.
        view.tag = url
        // The previous post's picture goes before the load, which may take a while.
        view.setImageDrawable(null)
        ImageLoader.load(url) { bmp ->
            if (view.tag != url) return@load   // holder уже переиспользован
            if (bmp == null) view.visibility = View.GONE else view.setImageBitmap(bmp)
        }
    }

    private fun ago(ts: Long): String {
        // Zero or a negative timestamp means no time, so the field is left empty.
        if (ts <= 0) return ""
        // Integer division truncates. For example, 150 s gives "2 мин", and a future timestamp
        // gives a negative value, which shows as "только что".
        val sec = (System.currentTimeMillis() - ts) / 1000
        return when {
            sec < 60 -> "только что"
            sec < 3600 -> "${sec / 60} мин"
            sec < 86400 -> "${sec / 3600} ч"
            // 604800 s is 7 days. Older posts show a day and month in Russian instead.
            sec < 604800 -> "${sec / 86400} дн"
            else -> SimpleDateFormat("d MMM", Locale("ru")).format(ts)
        }
    }

    override fun getItemCount() = items.size
}
