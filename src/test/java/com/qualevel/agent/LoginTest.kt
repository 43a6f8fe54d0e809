/*
 * Checks phone sign-in against the test service: registering, the claim of a device's tasks by the
 * new account, logout, a wrong password and skipping. Input is typed into the login screen and
 * submitted through one button; the owner id held by prefs switches from the device to "phone:"
 * plus digits and back. Bad input is checked to be refused on the screen, while a well-formed but
 * unknown number gets the service's answer.
 */
package com.qualevel.agent

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {

    /**
     * 8900 followed by seven random digits, an 11-digit number that differs between runs so that
     * registering does not meet an existing account.
     */
    private val phone = "8900" + (1000000..9999999).random()

    /**
     * Fills both fields, then presses the given button, register or login.
     */
    private fun LoginActivity.submit(number: String, password: String, button: Int) {
        type(R.id.phone, number); type(R.id.password, password); click(button)
    }

    /** Job 1: register claims the device's task, reopening goes on, logout, a wrong password, skip. */
    @Test
    fun registerClaimsLogoutLoginSkip() {
        // The device owner id, captured before login changes prefs.owner.
        val device = prefs.owner
        var made = false
        // A task is created for the device owner so that registering has something to claim.
        ApiClient.taskCreate(backend.base, null, device, "задача") { made = it.isSuccess }
        waitFor { made }

        val login = open<LoginActivity>()
        // Replacing indices 1 to 3 turns, for example, 89001234567 into "8 (900) 1234567". The
        // owner check below expects the bare digits, so the formatting is removed.
        login.submit(phone.replaceRange(1, 4, " (900) "), "secret", R.id.btn_register)
        waitFor { login.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(prefs.isLoggedIn)
        assertEquals("phone:$phone", prefs.owner)
        // The claim toast reports one task, which now belongs to the phone owner and not to the
        // device.
        waitFor { toast() == app.getString(R.string.claim_done, 1) }
        assertEquals("задача", service("/task/list?owner=phone:$phone").getJSONArray("tasks").getJSONObject(0).getString("text"))
        assertEquals(0, service("/task/list?owner=$device").getJSONArray("tasks").length())

        // Opening login while logged in finishes at once and goes on to the main screen.
        assertTrue(open<LoginActivity>().isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        val main = open<MainActivity>()
        main.click(R.id.nav_logout)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        // Logout brings back the device owner and clears the onboarded flag.
        assertEquals(device, prefs.owner)
        assertFalse(prefs.getOnboarded())

        val again = open<LoginActivity>()
        // The error text is matched as a literal, not through a string resource.
        again.submit(phone, "wrong", R.id.btn_login)
        waitFor { again.text(R.id.error) == "неверный пароль" }
        assertFalse(prefs.isLoggedIn)
        // Skip marks the user onboarded without logging in and goes to the main screen.
        again.click(R.id.btn_skip)
        assertTrue(prefs.getOnboarded() && again.isFinishing)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /** Job 1: a bad phone or an empty password is refused before any request. */
    @Test
    fun badInputIsRefusedBeforeAnyRequest() {
        val login = open<LoginActivity>()
        // Empty, six-digit and sixteen-digit numbers fail as phones; a valid phone with an empty
        // password fails as a password.
        for ((number, password, error) in listOf(
            Triple("", "x", R.string.err_phone), Triple("12-34-56", "x", R.string.err_phone),
            Triple("+7900123456789012", "x", R.string.err_phone), Triple(phone, "", R.string.err_password))) {
            login.submit(number, password, R.id.btn_register)
            assertEquals(app.getString(error), login.text(R.id.error))
            assertEquals(View.VISIBLE, login.findViewById<View>(R.id.error).visibility)
            // The login button stays enabled after each refusal.
            assertTrue(login.findViewById<View>(R.id.btn_login).isEnabled)
        }
        // A well-formed number without an account gets past the checks and gets the service's
        // answer.
        login.submit(phone, "x", R.id.btn_login)
        waitFor { login.text(R.id.error) == "нет аккаунта с таким телефоном" }
    }
}
