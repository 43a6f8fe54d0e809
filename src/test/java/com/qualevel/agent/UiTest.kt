/*
 * Shortcuts for list-screen tests built on AppTest: waiting for callback results, checking which
 * activity an intent starts, reading strings, recycler rows and the newest alert dialog.
 */
package com.qualevel.agent

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog

/** Helpers for the list screens: seeding through ApiClient, rows, dialogs. */
abstract class UiTest : AppTest() {
    val base get() = backend.base

    /**
     * Turns a callback API into a blocking call: the callback puts its value into the queue and
     * take waits for it, forever if f never calls back.
     */
    fun <T : Any> sync(f: ((T) -> Unit) -> Unit): T = LinkedBlockingQueue<T>().also { q -> f { q.put(it) } }.take()

    inline fun <reified A : Activity> follow(started: Intent?): A {
        assertEquals(A::class.java.name, started!!.component!!.className)
        return open(started)
    }

    fun str(id: Int, vararg a: Any): String = app.getString(id, *a)

    fun Activity.list(id: Int): RecyclerView = findViewById(id)
    fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    /**
     * check fails the test when performClick reports that no click listener ran.
     */
    fun AlertDialog.ok() = check(getButton(BUTTON_POSITIVE).performClick())
}
