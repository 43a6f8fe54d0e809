package com.qualevel.agent

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInModel
import stubs.obj

/** Sends messages on MainActivity, reads the last message's views, bends the stand-in per test. */
abstract class ChatFlow : AppTest() {
    /**
     * Lazy, so a test's first use opens the activity; JUnit creates a new test instance for each
     * test, so each test gets a fresh one.
     */
    val main by lazy { open<MainActivity>() }

    /**
     * Returns null while the last item has no view holder, for instance before layout.
     */
    fun last(): View? = main.findViewById<RecyclerView>(R.id.messages).let {
        it.findViewHolderForAdapterPosition(it.adapter!!.itemCount - 1)?.itemView
    }

    fun ask(text: String, timeoutMs: Long = 10_000, watch: (View) -> Unit = {}): View {
        main.type(R.id.input, text)
        main.click(R.id.send)
        // watch sees the last message on every looper pass while the turn runs. This lets a test
        // react to states that are gone by the end of the turn.
        waitFor(timeoutMs) { last()?.let(watch); main.findViewById<View>(R.id.send).isEnabled }
        // One more looper pass runs what was posted together with the final answer, so the
        // returned view is current.
        waitFor { true }
        return last()!!
    }

    fun tap(id: Int) = check(last()!!.findViewById<View>(id).performClick())
    fun View.shows(id: Int) = findViewById<View>(id).isShown

    fun HttpExchange.model() = StandInModel(backend).answer(JSONObject(requestBody.readBytes().decodeToString()))

    fun HttpExchange.send(vararg event: Pair<String, Any?>) {
        // responseCode is negative until headers are sent, so they go out only before the first
        // event. Length 0 makes the response chunked, which lets each event be flushed while the
        // handler keeps the exchange open.
        if (responseCode < 0) sendResponseHeaders(200, 0)
        // Each event is one server-sent-events frame: a data line holding the JSON object,
        // followed by a blank line.
        responseBody.write("data: ${obj(*event)}\n\n".toByteArray())
        responseBody.flush()
    }
}

class ChatTest : ChatFlow() {

    @Test
    fun streamShowsThoughtsPlanStepsThenTextAndPicture() {
        // The server waits on this latch after the plan event. Only ask's watcher releases it,
        // after seeing the thoughts, the full plan and the running step, so the reply cannot
        // arrive before they were shown.
        val live = CountDownLatch(1)
        val plan = serving("/chat/stream" to HttpHandler {
            val a = it.model()
            it.send("type" to "status", "text" to a.status)
            it.send("type" to "thought", "text" to a.thoughts[0])
            it.send("type" to "plan", "steps" to JSONArray(a.plan))
            live.await(10, SECONDS)
            it.send("type" to "reply", "text" to a.reply)
            it.send("type" to "done")
            it.close()
        }) {
            ask("Найди рецепт пирога и купи продукты") {
                if (it.shows(R.id.thoughts_block) && it.text(R.id.bubble_plan).endsWith("2. купи продукты") &&
                    it.text(R.id.bubble_steps) == "▸ Составляю план…") live.countDown()
            }
        }
        // A count of 0 proves the watcher saw the intermediate state, rather than the server going
        // on after its 10 s timeout.
        assertEquals(0, live.count)
        assertTrue(plan.text(R.id.bubble).endsWith("2. Купи продукты — готово: продукты."))
        // Once the turn is done, the running step's marker changes from ▸ to ✓.
        assertEquals("✓ Составляю план…", plan.text(R.id.bubble_steps))

        val picture = ask("Нарисуй красный круг")
        assertEquals("Нарисовал: красный круг.", picture.text(R.id.bubble))
        val image = picture.findViewById<ImageView>(R.id.bubble_image)
        waitFor { image.drawable != null }
        assertTrue(image.isShown && (image.tag as String).startsWith(backend.base + "/img/"))
    }

    @Test
    fun silentOrFailingStreamFallsBackToPlainChat() {
        // gate keeps the stream silent, waiting holds the plain /chat answer until the bubble
        // shows the no-stream status, and late marks that the stream has finally written.
        val gate = CountDownLatch(1)
        val waiting = CountDownLatch(1)
        val late = CountDownLatch(1)
        try {
            serving("/chat/stream" to HttpHandler {
                gate.await(15, SECONDS)
                it.send("type" to "reply", "text" to "Поздний поток"); it.send("type" to "done"); it.close()
                late.countDown()
            }, "/chat" to HttpHandler {
                val a = it.model()
                waiting.await(5, SECONDS)
                it.json(200, obj("reply" to a.reply))
            }) {
                // The longer timeout leaves room for the app to give up on the silent stream and
                // switch to /chat.
                val v = ask("Расскажи про море", 14_000) {
                    if (it.text(R.id.bubble).startsWith(app.getString(R.string.status_no_stream))) waiting.countDown()
                }
                assertEquals(0, waiting.count)
                // The stream that starts after the fallback has answered changes nothing.
                gate.countDown()
                late.await(5, SECONDS)
                // settle lets anything the late stream posted run before the check that the bubble
                // still holds the /chat reply.
                settle()
                assertTrue(last()!!.text(R.id.bubble).startsWith("Ты спрашиваешь: «Расскажи про море»"))
            }
            // Both routes fail with 500. The bubble must show error_prefix, the HTTP status and
            // the server's error text.
            val fail = HttpHandler { it.json(500, obj("error" to "модель упала")) }
            serving("/chat/stream" to fail, "/chat" to fail) {
                assertEquals(app.getString(R.string.error_prefix) + " HTTP 500 модель упала", ask("Расскажи про горы").text(R.id.bubble))
            }
        } finally {
            // Releases the stream handler in every case, so its thread does not stay blocked for
            // up to 15 s when an assertion fails.
            gate.countDown()
        }
    }

    @Test
    fun stalledStreamEndsTheTurnKeepingItsText() {
        val gate = CountDownLatch(1)
        try {
            serving("/chat/stream" to HttpHandler {
                // The handler sends part of a reply, then stays silent without closing for up to
                // 40 s.
                it.send("type" to "reply", "text" to "Начало ответа"); gate.await(40, SECONDS); it.close()
            }) {
                // The turn must end on its own within the timeout, keep the partial text and show
                // the action row.
                val v = ask("Расскажи про лес", 40_000)
                assertEquals("Начало ответа", v.text(R.id.bubble))
                assertTrue(v.shows(R.id.actions))
            }
        } finally {
            gate.countDown()
        }
    }

    @Test
    fun reminderEventSetsAnAlarmThatNotifies() {
        // The toast must start with reminder_set formatted with an empty argument, i.e. its fixed
        // leading text.
        ask("Напомни через 5 минут позвонить маме")
        assertTrue(toast()!!.startsWith(app.getString(R.string.reminder_set, "")))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Five minutes is 300000 ms. Requiring more than 200000 ms from now leaves slack for the
        // time the test itself takes.
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis() + 200_000)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(ReminderReceiver::class.java.name, intent.component!!.className)
        assertEquals("позвонить маме", intent.getStringExtra("text"))

        // Calling the receiver directly stands for the alarm going off. Exactly one notification
        // must carry the reminder text.
        ReminderReceiver().onReceive(app, intent)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("позвонить маме", shown.single().extras.getString(Notification.EXTRA_TEXT))

        serving("/chat/stream" to HttpHandler {
            // Neither reminder has a usable time: one is a word, the other a past date.
            it.send("type" to "reminder", "when" to "завтра", "what" to "a")
            it.send("type" to "reminder", "when" to "2000-01-01T10:00:00", "what" to "b")
            it.send("type" to "reply", "text" to "Ок")
            it.send("type" to "done")
            it.close()
        }) { ask("Напомни вчера") }
        // Three toasts and a single alarm fit one reminder_set toast plus one reminder_bad_time
        // toast per rejected event, with nothing new scheduled.
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.reminder_bad_time), toast())
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
