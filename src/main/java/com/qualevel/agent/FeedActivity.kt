/*
 * Shows a feed of posts from the backend, either all posts or only those from followed authors,
 * and lets the user publish, like and delete posts. Every server call goes through ApiClient with
 * the stored token and owner, and each answer is handled inside runOnUiThread. Loading replaces
 * the contents of the list shared with PostAdapter and then notifies the adapter. Publishing can
 * first ask the server to draw an image from the text, then creates the post and reloads the feed.
 * The hint line shows progress while a request runs.
 */
package com.qualevel.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Лента постов: все посты или только от тех, на кого подписан.
 */
class FeedActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var adapter: PostAdapter
    /**
     * PostAdapter is given this very list, so every change to it must be followed by a notify call
     * on the adapter, or the rows show stale data.
     */
    private val items = mutableListOf<Post>()
    private var scope: String? = null          // null — все, "following" — только от тех, на кого подписан
    private lateinit var empty: TextView
    private lateinit var hint: TextView
    private lateinit var scopeAll: TextView
    private lateinit var scopeFollowing: TextView

    /**
     * Read from BuildConfig on each use and passed to every ApiClient call.
     */
    private val base get() = BuildConfig.BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed)
        prefs = Prefs(this)
        empty = findViewById(R.id.feed_empty)
        hint = findViewById(R.id.feed_hint)

        findViewById<TextView>(R.id.feed_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.feed_profile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<View>(R.id.feed_write).setOnClickListener { compose() }

        scopeAll = findViewById(R.id.scope_all)
        scopeFollowing = findViewById(R.id.scope_following)
        scopeAll.setOnClickListener { setScope(null) }
        scopeFollowing.setOnClickListener { setScope("following") }
        // Scope is still null here, so the "all" tab starts highlighted.
        drawScope()

        adapter = PostAdapter(
            items,
            onLike = { toggleLike(it) },
            onAuthor = { openAuthor(it) },
            onLongClick = { askDelete(it) },
        )
        val list = findViewById<RecyclerView>(R.id.feed_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Loading here covers both the first display and any return from ProfileActivity,
        // UserActivity or another screen, so the feed refreshes every time it becomes visible.
        load()
    }

    /**
     * Tapping the tab that is already selected still reloads the feed.
     */
    private fun setScope(newScope: String?) {
        scope = newScope
        drawScope()
        load()
    }

    private fun drawScope() {
        scopeAll.isSelected = scope == null
        scopeFollowing.isSelected = scope == "following"
        scopeAll.setTextColor(ContextCompat.getColor(this, if (scope == null) R.color.accent else R.color.text_secondary))
        scopeFollowing.setTextColor(ContextCompat.getColor(this, if (scope == "following") R.color.accent else R.color.text_secondary))
    }

    private fun openAuthor(post: Post) {
        if (post.owner.isBlank()) return
        startActivity(Intent(this, UserActivity::class.java).putExtra(UserActivity.EXTRA_ID, post.owner))
    }

    private fun load() {
        showHint(getString(R.string.feed_loading))
        // The scope is captured at request time. For example, the user taps "following" and then
        // "all": the "following" answer arrives with asked = "following" while scope is null, so
        // it is ignored.
        val asked = scope
        ApiClient.feedList(base, prefs.token, prefs.owner, asked) { result ->
            runOnUiThread {
                // An answer for a scope left behind meanwhile is dropped; the chosen scope's own
                // request is still on its way.
                if (asked != scope) return@runOnUiThread
                // The hint is cleared only by an answer for the current scope, so "loading" stays
                // up until that answer arrives.
                showHint(null)
                result.fold(
                    onSuccess = { posts ->
                        items.clear()
                        items.addAll(posts)
                        adapter.notifyDataSetChanged()
                        empty.text = if (scope == "following" && items.isEmpty())
                            getString(R.string.feed_empty_following) else getString(R.string.feed_empty)
                        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    },
                    onFailure = { toast(getString(R.string.error_prefix) + " " + it.message.orEmpty()) }
                )
            }
        }
    }

    // ── написать пост ───────────────────────────────────────────────────────

    private fun compose() {
        val view = layoutInflater.inflate(R.layout.dialog_compose, null)
        val edit = view.findViewById<EditText>(R.id.compose_text)
        val draw = view.findViewById<Switch>(R.id.compose_draw)
        AlertDialog.Builder(this)
            .setTitle(R.string.post_write)
            .setView(view)
            .setPositiveButton(R.string.post_publish) { _, _ ->
                publish(edit.text.toString().trim(), draw.isChecked)
            }
            .setNegativeButton(R.string.delete_no, null)
            .show()
    }

    private fun publish(text: String, withImage: Boolean) {
        // Compose already trimmed the text, so whitespace-only input ends here with a toast and no
        // request.
        if (text.isBlank()) return toast(getString(R.string.post_empty))
        // An empty image string means a post without a picture.
        if (!withImage) return create(text, "")
        showHint(getString(R.string.post_drawing))
        ApiClient.drawImage(base, prefs.token, prefs.owner, text) { result ->
            runOnUiThread {
                val image = result.getOrNull()
                // A failed request and a blank image are handled the same way: the post is not
                // created and the hint is cleared.
                if (image.isNullOrBlank()) {
                    showHint(null)
                    toast(getString(R.string.post_draw_failed))
                } else {
                    // The drawing hint stays visible through post creation; create clears it when
                    // its answer arrives.
                    create(text, image)
                }
            }
        }
    }

    private fun create(text: String, image: String) {
        ApiClient.postCreate(base, prefs.token, prefs.owner, text, image) { result ->
            runOnUiThread {
                showHint(null)
                // A failed result and a successful result holding null both take this branch; the
                // message part may be empty.
                if (result.getOrNull() == null) {
                    toast(getString(R.string.error_prefix) + " " + result.exceptionOrNull()?.message.orEmpty())
                } else {
                    toast(getString(R.string.post_done))
                    load()
                }
            }
        }
    }

    // ── лайк / удаление ─────────────────────────────────────────────────────

    private fun toggleLike(post: Post) {
        ApiClient.postLike(base, prefs.token, prefs.owner, post.id) { result ->
            runOnUiThread {
                result.fold(
                    onSuccess = { (liked, likes) ->
                        val i = items.indexOfFirst { it.id == post.id }
                        if (i >= 0) {
                            // The row is replaced with a copy that carries the server's liked flag
                            // and count, and only that row is redrawn.
                            items[i] = items[i].copy(liked = liked, likes = likes)
                            adapter.notifyItemChanged(i)
                        }
                    },
                    onFailure = { toast(getString(R.string.error_prefix) + " " + it.message.orEmpty()) }
                )
            }
        }
    }

    private fun askDelete(post: Post) {
        // Only the user's own posts offer the delete dialog.
        if (!post.own) return toast(getString(R.string.post_not_mine))
        AlertDialog.Builder(this)
            .setTitle(R.string.post_delete_title)
            .setPositiveButton(R.string.delete_yes) { _, _ -> delete(post) }
            .setNegativeButton(R.string.delete_no, null)
            .show()
    }

    private fun delete(post: Post) {
        ApiClient.postDelete(base, prefs.token, prefs.owner, post.id) { result ->
            runOnUiThread {
                // Only an exact true counts as deleted; false, null or a failure all show the
                // failure toast.
                if (result.getOrNull() == true) {
                    toast(getString(R.string.post_deleted))
                    load()
                } else {
                    toast(getString(R.string.post_delete_failed))
                }
            }
        }
    }

    private fun showHint(text: String?) {
        // Passing null or blank text hides the hint.
        hint.text = text.orEmpty()
        hint.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Returns Unit, so guard clauses can write "return toast(...)".
     */
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}
