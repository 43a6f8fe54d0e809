/*
 * Drives the feed, author and profile screens against the test service. Posts by a second, random
 * owner are created through ApiClient before each screen opens, so there is someone else to like,
 * follow and open. Screens are reached by clicking and then following the next started intent, and
 * each asynchronous result is awaited through its toast or a view's text. One block swaps the
 * /feed handler so that a late answer for the old scope can be checked to be dropped.
 */
package com.qualevel.agent

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpHandler
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.obj

/** A tall screen, so that a drawn picture does not push the other posts out of view. */
@Config(qualifiers = "h1600dp")
class FeedTest : UiTest() {
    /**
     * A fresh author id for each run, shaped like a device owner, so its posts never belong to the
     * test's own owner.
     */
    private val other = "device:" + UUID.randomUUID()

    /**
     * Looks only at attached children, not all adapter items, so a post that is off screen is null
     * here. This is why the class asks for a tall screen.
     */
    private fun RecyclerView.post(text: String) =
        (0 until childCount).map(::getChildAt).firstOrNull { it.text(R.id.post_text) == text }

    /** Job 16: open_feed lists posts; write one with a drawn picture, like, delete one's own, open the author. */
    @Test
    fun feedWritesLikesDeletesAndOpensAuthor() {
        // Turns the callback API into a result, and getOrThrow fails the test if the post was not
        // created.
        sync { cb -> ApiClient.postCreate(base, null, other, "Пост Бориса", "", cb) }.getOrThrow()
        open<MainActivity>().click(R.id.open_feed)
        val feed = follow<FeedActivity>(nextStarted())
        val list = feed.list(R.id.feed_list)
        waitFor { list.post("Пост Бориса") != null }
        feed.click(R.id.feed_write)
        dialog().run {
            findViewById<EditText>(R.id.compose_text)!!.setText("Мой рисунок")
            findViewById<Switch>(R.id.compose_draw)!!.isChecked = true
            ok()
        }
        // Waits for both the success toast and the new row, because the post appears only after
        // the service answers.
        waitFor { toast() == str(R.string.post_done) && list.post("Мой рисунок") != null }
        assertEquals(View.VISIBLE, list.post("Мой рисунок")!!.findViewById<View>(R.id.post_image).visibility)
        // Reads the owner's own posts from the service to check that the drawn picture was stored
        // as an image link under the base URL.
        val mine = service("/feed?owner=${prefs.owner}&author=${prefs.owner}").getJSONArray("posts").getJSONObject(0)
        assertTrue(mine.getString("image").startsWith("$base/img/"))

        // Kotlin's check fails unless performClick returns true, which it does only when the view
        // has a click listener.
        check(list.post("Пост Бориса")!!.findViewById<View>(R.id.post_like).performClick())
        waitFor { list.post("Пост Бориса")?.text(R.id.post_like) == "♥ 1" }
        // Long-pressing another author's post gives only the not-mine toast and no delete dialog.
        check(list.post("Пост Бориса")!!.performLongClick())
        assertEquals(str(R.string.post_not_mine), toast())
        check(list.post("Мой рисунок")!!.performLongClick())
        dialog().run { assertEquals(str(R.string.post_delete_title), title()); ok() }
        waitFor { toast() == str(R.string.post_deleted) && list.post("Мой рисунок") == null }

        // Tapping the author name starts the user screen for that author's id.
        check(list.post("Пост Бориса")!!.findViewById<View>(R.id.post_author).performClick())
        assertEquals(other, follow<UserActivity>(nextStarted()).intent.getStringExtra("id"))
        // The test owner follows nobody, so the following scope shows the empty text.
        feed.click(R.id.scope_following)
        waitFor { feed.text(R.id.feed_empty) == str(R.string.feed_empty_following) }

        // An answer for "all" that comes back after "following" was chosen is dropped.
        val release = CountDownLatch(1)
        val sent = CountDownLatch(1)
        // Requests whose query has no scope= count as the all scope. They are held until release,
        // answered with one post, and only then count down sent. Requests for following get an
        // empty list at once.
        serving("/feed" to HttpHandler {
            val all = "scope=" !in it.requestURI.rawQuery
            if (all) release.await(5, SECONDS)
            it.json(200, obj("posts" to JSONArray(if (all) listOf(obj("id" to "p1", "text" to "Пост для всех")) else listOf())))
            if (all) sent.countDown()
        }) {
            // All is clicked and following right after, so the all request is still held when the
            // following answer arrives.
            feed.click(R.id.scope_all)
            feed.click(R.id.scope_following)
            // The feed hint going away is the test's sign that the following load has been
            // handled.
            waitFor { !feed.findViewById<View>(R.id.feed_hint).isShown }
            // Lets the held all answer go out, waits until it has been written, then lets the app
            // process it.
            release.countDown()
            sent.await(5, SECONDS)
            settle()
        }
        // An empty list and the following-scope empty text prove the late all answer did not
        // replace the newer scope.
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(str(R.string.feed_empty_following), feed.text(R.id.feed_empty))
    }

    /** Job 17: an author's page shows the profile and posts; follow toggles; like counts. */
    @Test
    fun authorPageFollowsUnfollowsAndLikes() {
        // Gives the author a name and bio, and one post, before the page opens.
        sync { cb -> ApiClient.profileSave(base, null, other, "Борис", "Рисую котов", "", cb) }.getOrThrow()
        sync { cb -> ApiClient.postCreate(base, null, other, "Кот дня", "", cb) }.getOrThrow()
        val user = open<UserActivity>(Intent(app, UserActivity::class.java).putExtra("id", other))
        val posts = user.list(R.id.user_posts)
        // The expected counts line, for example counts(1) is "1 " + user_posts + " · 1 " +
        // user_followers; the post count stays 1 because the author has one post.
        fun counts(n: Int) = "1 ${str(R.string.user_posts)} · $n ${str(R.string.user_followers)}"
        waitFor { user.text(R.id.user_title) == "Борис" && posts.adapter!!.itemCount == 1 }
        assertEquals("Рисую котов", user.text(R.id.user_bio))
        assertEquals(counts(0), user.text(R.id.user_counts))
        // Following raises the follower count from 0 to 1 and turns the button into unfollow; a
        // second tap reverses both.
        user.click(R.id.user_follow)
        waitFor { user.text(R.id.user_counts) == counts(1) }
        assertEquals(str(R.string.user_unfollow), user.text(R.id.user_follow))
        user.click(R.id.user_follow)
        waitFor { user.text(R.id.user_counts) == counts(0) }
        assertEquals(str(R.string.user_follow), user.text(R.id.user_follow))

        assertEquals("Кот дня", posts.row(0).text(R.id.post_text))
        check(posts.row(0).findViewById<View>(R.id.post_like).performClick())
        waitFor { posts.row(0).text(R.id.post_like) == "♥ 1" }

        // On the owner's own page the follow button shows user_me and is disabled.
        val me = open<UserActivity>(Intent(app, UserActivity::class.java).putExtra("id", prefs.owner))
        waitFor { me.text(R.id.user_follow) == str(R.string.user_me) }
        assertFalse(me.findViewById<View>(R.id.user_follow).isEnabled)
    }

    /** Job 18: feed_profile loads the profile, draws an avatar, refuses a blank name, saves with one. */
    @Test
    fun profileDrawsAvatarAndSavesOnlyWithName() {
        val owner = prefs.owner
        sync { cb -> ApiClient.profileSave(base, null, owner, "Алекс", "Люблю код", "", cb) }.getOrThrow()
        open<FeedActivity>().click(R.id.feed_profile)
        val profile = follow<ProfileActivity>(nextStarted())
        waitFor { profile.text(R.id.profile_name_input) == "Алекс" }
        assertEquals("Люблю код", profile.text(R.id.profile_bio_input))
        val avatar = profile.findViewById<View>(R.id.profile_avatar)
        // The saved profile has an empty avatar, so the avatar view starts hidden.
        assertEquals(View.GONE, avatar.visibility)
        profile.click(R.id.profile_draw)
        waitFor { profile.text(R.id.profile_status) == str(R.string.profile_avatar_ready) }
        assertEquals(View.VISIBLE, avatar.visibility)

        // A name of only spaces is refused with a toast, and the screen stays open.
        profile.type(R.id.profile_name_input, "  ")
        profile.click(R.id.profile_save)
        settle()
        assertEquals(str(R.string.profile_name_required), toast())
        assertFalse(profile.isFinishing)

        profile.type(R.id.profile_name_input, "Алекс Н")
        profile.click(R.id.profile_save)
        // A valid name saves and closes the screen; the service then holds the new name and an
        // avatar link.
        waitFor { profile.isFinishing }
        assertEquals(str(R.string.profile_saved), toast())
        val saved = service("/profile?owner=$owner")
        assertEquals("Алекс Н", saved.getString("name"))
        assertTrue(saved.getString("avatar").startsWith("$base/img/"))
    }
}
