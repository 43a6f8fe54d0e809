/*
 * Shows one user's profile, picked by the id extra, and lets the viewer follow that user and like
 * their posts. onCreate binds the views and then starts two independent loads, one for the profile
 * and one for the posts. Each ApiClient callback goes back through runOnUiThread before it touches
 * views or the shared posts list. amFollowing is set by the profile load and by each follow
 * toggle, and drawFollowButton reads it. loadProfile builds the counts line and toggleFollow later
 * rewrites part of it, so both depend on its format.
 */
package com.qualevel.agent

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Another user's profile: name, bio, avatar, post and follower counts,
// a Follow/Unfollow toggle and the user's posts.
class UserActivity : AppCompatActivity() {

    private val base = BuildConfig.BACKEND_URL
    private lateinit var prefs: Prefs
    private lateinit var userId: String

    private lateinit var followButton: TextView
    private lateinit var avatar: ImageView
    private lateinit var bio: TextView
    private lateinit var counts: TextView
    private lateinit var empty: TextView

    private val posts = mutableListOf<Post>()
    private lateinit var adapter: PostAdapter
    /**
     * Holds the followed state the server last reported, from either the profile reply or a toggle
     * reply.
     */
    private var amFollowing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)

        userId = intent.getStringExtra(EXTRA_ID).orEmpty()
        // orEmpty turns a missing extra into an empty string, so an absent, empty or blank id
        // closes the screen before the other lateinit fields are set.
        if (userId.isBlank()) { finish(); return }

        prefs = Prefs(this)
        followButton = findViewById(R.id.user_follow)
        avatar = findViewById(R.id.user_avatar)
        bio = findViewById(R.id.user_bio)
        counts = findViewById(R.id.user_counts)
        empty = findViewById(R.id.user_empty)

        findViewById<TextView>(R.id.user_back).setOnClickListener { finish() }
        followButton.setOnClickListener { toggleFollow() }

        // The second and third callbacks are empty lambdas, so only the like action does anything
        // on this screen.
        adapter = PostAdapter(posts, { toggleLike(it) }, { }, { })
        findViewById<RecyclerView>(R.id.user_posts).apply {
            layoutManager = LinearLayoutManager(this@UserActivity)
            adapter = this@UserActivity.adapter
        }

        loadProfile()
        loadPosts()
    }

    private fun loadProfile() {
        ApiClient.userGet(base, prefs.token, prefs.owner, userId) { r ->
            runOnUiThread {
                // On a failed request no view changes and no error is shown.
                val u = r.getOrNull() ?: return@runOnUiThread
                findViewById<TextView>(R.id.user_title).text = u.name
                bio.text = u.bio
                bio.visibility = if (u.bio.isBlank()) View.GONE else View.VISIBLE
                // For 12 posts and 3 followers this reads "12 <posts label> · 3 <followers
                // label>". toggleFollow splits on the " · " separator, so changing it here breaks
                // that update.
                counts.text = "${u.posts} " + getString(R.string.user_posts) +
                    " · ${u.followers} " + getString(R.string.user_followers)
                showAvatar(u.avatar)
                amFollowing = u.amFollowing
                drawFollowButton(u.isMe)
            }
        }
    }

    // Own account: no self-follow button; otherwise the live followed state.
    private fun drawFollowButton(isMe: Boolean) {
        if (isMe) {
            followButton.text = getString(R.string.user_me)
            followButton.isEnabled = false
            followButton.alpha = 0.6f
        } else {
            followButton.text = getString(
                if (amFollowing) R.string.user_unfollow else R.string.user_follow)
            followButton.isEnabled = true
            followButton.alpha = 1f
        }
    }

    private fun showAvatar(url: String) {
        // A blank URL hides the image and starts no load.
        if (url.isBlank()) { avatar.visibility = View.GONE; return }
        avatar.visibility = View.VISIBLE
        // A null bitmap leaves whatever image the view already shows.
        ImageLoader.load(url) { bmp ->
            if (bmp != null) avatar.setImageBitmap(bmp)
        }
    }

    private fun toggleFollow() {
        ApiClient.followToggle(base, prefs.token, prefs.owner, userId) { r ->
            runOnUiThread {
                // On failure a toast shows the error prefix and the message, and the button and
                // counts stay as they were.
                val (nowFollowing, followers) = r.getOrNull() ?: run {
                    toast(getString(R.string.error_prefix) + " ${r.exceptionOrNull()?.message.orEmpty()}"); return@runOnUiThread
                }
                amFollowing = nowFollowing
                // Keep the posts count, refresh only the followers figure.
                val postsPart = counts.text.toString().substringBefore(" · ")
                // If the profile never loaded, counts has no separator, so substringBefore returns
                // the whole text and the new followers figure is appended to it.
                counts.text = "$postsPart · $followers " + getString(R.string.user_followers)
                drawFollowButton(isMe = false)
            }
        }
    }

    private fun loadPosts() {
        ApiClient.feedList(base, prefs.token, prefs.owner, null, userId) { r ->
            runOnUiThread {
                // On success the whole list is replaced. On failure the list and the empty label
                // are left unchanged.
                val list = r.getOrNull() ?: return@runOnUiThread
                posts.clear(); posts.addAll(list); adapter.notifyDataSetChanged()
                empty.visibility = if (posts.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun toggleLike(p: Post) {
        ApiClient.postLike(base, prefs.token, prefs.owner, p.id) { r ->
            runOnUiThread {
                val (liked, likes) = r.getOrNull() ?: return@runOnUiThread
                // Finds the post by id instead of using p directly, because loadPosts may have
                // replaced the list while the request was pending. If the post is gone, the reply
                // is dropped.
                val i = posts.indexOfFirst { it.id == p.id }
                if (i >= 0) { posts[i] = posts[i].copy(liked = liked, likes = likes); adapter.notifyItemChanged(i) }
            }
        }
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    companion object { const val EXTRA_ID = "id" }
}
