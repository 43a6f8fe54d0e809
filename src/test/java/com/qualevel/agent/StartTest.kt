/*
 * Checks that the login and main screens open with their layouts: the login button text and phone
 * field, a drawer, one chat item and the app name as title.
 */
package com.qualevel.agent

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun launcherAndMainOpenWithTheirLayouts() {
        val login = open<LoginActivity>()
        assertEquals(app.getString(R.string.btn_login), login.text(R.id.btn_login))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.phone).visibility)

        val main = open<MainActivity>()
        assertTrue(main.findViewById<View>(R.id.drawer) is DrawerLayout)
        // A new main screen shows exactly one message, awaited because it appears after the first
        // layout.
        waitFor { main.findViewById<RecyclerView>(R.id.messages).childCount == 1 }
        assertEquals(app.getString(R.string.app_name), main.text(R.id.title))
    }
}
