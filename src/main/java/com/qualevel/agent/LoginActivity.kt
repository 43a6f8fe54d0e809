/*
 * Signs a user in or registers them by phone and password against the backend, or lets them skip.
 * Both buttons go through submit, which validates the input and disables the buttons while the
 * ApiClient call runs. On success it stores the token and phone, marks onboarding done, asks the
 * server to move the device owner's records to the account, and opens MainActivity. Results arrive
 * off the main thread, so view work is posted with runOnUiThread. A user already onboarded or
 * logged in is forwarded before any layout is set.
 */
package com.qualevel.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Вход и регистрация по телефону и паролю, или пропуск. После входа записи устройства
 * переносятся в аккаунт.
 */
class LoginActivity : AppCompatActivity() {

    private companion object {
        /**
         * Matches the whole cleaned number: an optional leading plus, then 10 to 15 digits.
         * "+79001234567" passes and "12345" fails.
         */
        val PHONE = Regex("""\+?\d{10,15}""")
    }

    private lateinit var prefs: Prefs
    private lateinit var phone: EditText
    private lateinit var password: EditText
    private lateinit var error: TextView
    private lateinit var buttons: List<Button>
    private val base: String get() = BuildConfig.BACKEND_URL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Someone who logged in or skipped once goes straight on to the chat.
        if (prefs.getOnboarded() || prefs.isLoggedIn) { openMain(); return }
        setContentView(R.layout.activity_login)
        phone = findViewById(R.id.phone)
        password = findViewById(R.id.password)
        error = findViewById(R.id.error)
        val login = findViewById<Button>(R.id.btn_login)
        val register = findViewById<Button>(R.id.btn_register)
        buttons = listOf(login, register)
        login.setOnClickListener { submit(ApiClient::login) }
        register.setOnClickListener { submit(ApiClient::register) }
        findViewById<Button>(R.id.btn_skip).setOnClickListener {
            prefs.setOnboarded(true)
            openMain()
        }
    }

    /**
     * call is ApiClient.login or ApiClient.register. It takes the base URL, the phone, the
     * password and a callback with the AuthInfo result.
     */
    private fun submit(call: (String, String, String, (Result<AuthInfo>) -> Unit) -> Unit) {
        // Spaces, dashes and brackets are dropped: "+7 (900) 123-45-67" is sent as "+79001234567".
        val number = phone.text.toString().filter { it.isDigit() || it == '+' }
        val secret = password.text.toString()
        // The checks run in order, so a bad phone is reported before an empty password.
        if (!PHONE.matches(number)) { showError(getString(R.string.err_phone)); return }
        if (secret.isEmpty()) { showError(getString(R.string.err_password)); return }
        showError(getString(R.string.login_working))
        // The buttons stay disabled until the callback runs, so a second tap cannot start a
        // parallel request.
        buttons.forEach { it.isEnabled = false }
        call(base, number, secret) { result ->
            runOnUiThread {
                buttons.forEach { it.isEnabled = true }
                val auth = result.getOrElse {
                    // A failure with a blank message shows the error_prefix string alone.
                    showError(it.message.orEmpty().ifBlank { getString(R.string.error_prefix) })
                    return@runOnUiThread
                }
                // The device's own owner id, read before the phone makes the owner "phone:…".
                val deviceOwner = prefs.getDeviceOwner()
                prefs.setToken(auth.token)
                // If the server returns a blank phone, the typed number is stored instead.
                prefs.setPhone(auth.phone.ifBlank { number })
                prefs.setOnboarded(true)
                val app = applicationContext
                // The claim is not awaited, so MainActivity opens at once. A positive count of
                // moved records shows a toast through the application context, so it can still
                // show after this activity has finished.
                ApiClient.claim(base, auth.token, deviceOwner) { moved ->
                    if (moved > 0) runOnUiThread {
                        Toast.makeText(app, app.getString(R.string.claim_done, moved), Toast.LENGTH_LONG).show()
                    }
                }
                openMain()
            }
        }
    }

    private fun showError(text: String) {
        error.text = text
        error.visibility = View.VISIBLE
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen, so Back from the chat does not return here.
        finish()
    }
}
