/*
 * Lets the user view and edit a profile: a name, a bio and an avatar image URL. onCreate connects
 * the views and buttons, then load() asks the backend for the current profile. Each ApiClient
 * callback updates the views through runOnUiThread. showAvatar records the latest avatar URL in
 * avatarUrl, whether it came from load() or from drawAvatar(). save() sends that URL along with
 * the trimmed name and bio. A drawn avatar is therefore only stored on the server when the user
 * saves.
 */
package com.qualevel.agent

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ProfileActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var nameInput: EditText
    private lateinit var bioInput: EditText
    private lateinit var avatar: ImageView
    private lateinit var status: TextView

    /**
     * Starts empty and changes only through showAvatar. save() sends whatever is in it at that
     * moment.
     */
    private var avatarUrl: String = ""

    private val base: String
        get() = BuildConfig.BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        prefs = Prefs(this)

        nameInput = findViewById(R.id.profile_name_input)
        bioInput = findViewById(R.id.profile_bio_input)
        avatar = findViewById(R.id.profile_avatar)
        status = findViewById(R.id.profile_status)

        findViewById<TextView>(R.id.profile_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.profile_save).setOnClickListener { save() }
        findViewById<TextView>(R.id.profile_draw).setOnClickListener { drawAvatar() }

        load()
    }

    private fun load() {
        ApiClient.profileGet(base, prefs.token, prefs.owner) { result ->
            runOnUiThread {
                // A failed load does nothing: the fields stay empty and avatarUrl stays "". Saving
                // after that sends an empty avatar.
                val p = result.getOrNull() ?: return@runOnUiThread
                nameInput.setText(p.name)
                bioInput.setText(p.bio)
                showAvatar(p.avatar)
            }
        }
    }

    private fun showAvatar(url: String) {
        avatarUrl = url
        // For a blank URL, avatarUrl is still set to "" before the view is hidden.
        if (url.isBlank()) { avatar.visibility = View.GONE; return }
        avatar.visibility = View.VISIBLE
        // When the bitmap is null, the image the view already showed is left in place.
        ImageLoader.load(url) { bmp -> if (bmp != null) avatar.setImageBitmap(bmp) }
    }

    private fun drawAvatar() {
        val name = nameInput.text.toString().trim()
        val bio = bioInput.text.toString().trim()
        // For example, name "Анна" with bio "горы" gives "аватар для профиля пользователя по имени
        // Анна, горы". With only the bio it gives "аватар для профиля, горы".
        val desc = buildString {
            append("аватар для профиля")
            if (name.isNotBlank()) append(" пользователя по имени ").append(name)
            if (bio.isNotBlank()) append(", ").append(bio)
        }
        showStatus(getString(R.string.profile_drawing))
        ApiClient.drawImage(base, prefs.token, prefs.owner, desc) { result ->
            runOnUiThread {
                val url = result.getOrNull()
                // A failed call and a blank URL are both reported as a failed drawing, and the old
                // avatar is kept.
                if (url.isNullOrBlank()) {
                    showStatus(getString(R.string.post_draw_failed))
                } else {
                    showAvatar(url)
                    showStatus(getString(R.string.profile_avatar_ready))
                }
            }
        }
    }

    private fun save() {
        val name = nameInput.text.toString().trim()
        if (name.isBlank()) {
            toast(getString(R.string.profile_name_required))
            return
        }
        ApiClient.profileSave(
            base, prefs.token, prefs.owner,
            name, bioInput.text.toString().trim(), avatarUrl
        ) { result ->
            runOnUiThread {
                // Only an explicit true closes the screen. A false result shows the error prefix
                // with an empty message. A failure adds the exception's message.
                if (result.getOrNull() == true) {
                    toast(getString(R.string.profile_saved))
                    finish()
                } else {
                    toast("${getString(R.string.error_prefix)} ${result.exceptionOrNull()?.message ?: ""}")
                }
            }
        }
    }

    private fun showStatus(text: String?) {
        status.text = text ?: ""
        // A null or blank text hides the status line instead of showing an empty one.
        status.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
