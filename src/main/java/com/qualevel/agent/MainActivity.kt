/*
 * Runs the chat screen. It keeps one message history per agent id and sends each user turn to the
 * backend through ApiClient.chatStream. A Handler-driven ticker reveals the growing answer and
 * switches to a plain ApiClient.chat request when no stream event arrives in time. The counter
 * currentTurn ties every asynchronous callback to the turn that started it, so stale stream,
 * fallback and ticker work drops itself once sendMessage or stopTicker raises it. After a
 * successful turn, finishTurn strips image links, moves code or project files out of the answer,
 * saves them, may publish a site, persists the conversation and refreshes the drawer list. Photo
 * and document attachments wait in the pending fields until the next send.
 */
package com.qualevel.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private companion object {
        const val AGENT_AUTO = "auto"
        const val AGENT_ASSISTANT = "assistant"
        const val AGENT_BUILDER = "builder"

        /**
         * In onCreate, every agent in this list gets a history and any saved conversation id.
         * histories.getValue throws for an id that is not listed here, so current must always hold
         * one of these values.
         */
        val AGENTS = listOf(AGENT_AUTO)

        /**
         * The ticker compares wall-clock silence against these limits and runs every TICK_MS. With
         * a tick of 60 ms, the 8 s first-event limit is passed after about 134 ticks. After the
         * first event, 30 s without another one closes the turn as stalled.
         */
        const val FIRST_EVENT_MS = 8_000L
        const val STALL_MS = 30_000L
        const val TICK_MS = 60L
        /**
         * shrink uses this limit on the longer side of a picked photo before JPEG encoding.
         */
        const val MAX_IMAGE_SIDE = 1280
        /**
         * MODE_CHAT is used both as a target value (next to "site") and as a mode value (next to
         * MODE_SPEC).
         */
        const val MODE_CHAT = "chat"
        const val MODE_SPEC = "spec"
        /**
         * nudgeForCode sends this as a follow-up user message. It asks for the complete file in an
         * html code block.
         */
        const val NUDGE = "Ты не приложил код. Приложи полный файл целиком в блоке ```html```."

        /**
         * Matches a markdown image ![alt](http or https URL). The alt text is group 1 and the URL
         * is group 2.
         */
        val IMAGE_MARKDOWN = Regex("""!\[([^\]]*)\]\((https?://[^)\s]+)\)""")
        /**
         * Matches an /img/<letters and digits> path, with or without an http(s) prefix. For
         * example, "see /img/ab12" yields "/img/ab12", which extractImage prefixes with getBase().
         */
        val IMAGE_ANYWHERE = Regex("""(?:https?://\S+)?/img/[A-Za-z0-9]+""")
        val PARENTHESISED_IMAGE =
            Regex("""\(\s*[^)\s]*?/img/[A-Za-z0-9]+[^)\s]*\s*\)""")
        /**
         * Removes the empty "[]" or "![ ]" brackets left behind after the URL patterns have
         * stripped a link's target.
         */
        val EMPTY_MARKDOWN = Regex("""!?\[\s*\]""")
        /**
         * Matches an absolute URL that ends in an /img/ id.
         */
        val BARE_IMAGE = Regex("""https?://\S+/img/[A-Za-z0-9]+""")

        /**
         * Anchored at the start of the text. It catches greetings, thanks, goodbyes and questions
         * about the assistant, and looksLikeBuild then answers false even if build words follow
         * later.
         */
        val SMALL_TALK = Regex(
            """^\s*(привет|здравствуй|здравствуйте|хай|ку|добрый\s+день|добрый\s+вечер|доброе\s+утро|пока|спасибо|благодар|как\s+дела|как\s+ты|что\s+умеешь|кто\s+ты|ты\s+кто)\b""",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Unanchored Russian stems for make, build, write, change, add, remove and fix, plus nouns
         * such as game, app, site, calculator and timer. Only "игра" needs a word boundary; the
         * other stems match inside longer words too.
         */
        val BUILD_REQUEST = Regex(
            """(сделай|сделать|собери|собрать|создай|создать|напиши|написать|запрограммируй|построй|построить|измени|изменить|добавь|добавить|убери|убрать|исправь|исправить|почини|починить|доработай|переделай|делай|сгенерируй|сгенерь|игру|игра\b|приложени|сайт|калькулятор|таймер|генератор|тренажёр|список|форм|страниц)""",
            RegexOption.IGNORE_CASE,
        )
    }

    /**
     * Relative image paths, app pages and every ApiClient call are built on this base URL.
     */
    private fun getBase(): String = BuildConfig.BACKEND_URL

    private lateinit var prefs: Prefs
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Maps an agent id to its message list. shown mirrors the current agent's list for the
     * adapter.
     */
    private val histories = HashMap<String, MutableList<Msg>>()
    /**
     * Maps an agent id to its conversation id. Every change is also written to prefs, so it
     * survives a restart.
     */
    private val convIds = HashMap<String, String>()
    /**
     * Holds the agents whose history load is still in flight, so switchTo does not start a second
     * load.
     */
    private val loading = HashSet<String>()
    /**
     * The list that ChatAdapter displays. It holds the same Msg objects as the history, so
     * changing a Msg and calling notifyItemChanged on its row updates the view.
     */
    private val shown = ArrayList<Msg>()

    /**
     * True from sendMessage until finishTurn. While it is set, sendMessage returns at once and the
     * send button stays disabled.
     */
    private var busy = false
    private var current = AGENTS[0]
    /**
     * target is "chat" or "site" and mode is chat or spec. Both are sent with every request and
     * are read again when the answer finishes.
     */
    private var target = MODE_CHAT
    private var mode = MODE_CHAT
    /**
     * Set by startTicker and cleared by stopTicker. When ticking is null, the next run of the
     * ticker returns without posting itself again.
     */
    private var tickingAgent: String? = null
    private var ticking: Msg? = null
    private var tickingContext: List<Msg> = emptyList()
    @Volatile private var lastEventAt = 0L
    @Volatile private var eventsSeen = false

    /**
     * These attachments wait here until the next sendMessage clears them. pendingImage is a data
     * URL, pendingPreview is the photo thumbnail and pendingDocument is the text placed before the
     * question. pendingMoreImages holds PDF pages after the first.
     */
    private var pendingImage: String? = null
    private var pendingPreview: Bitmap? = null
    private var pendingDocument: String? = null
    private val pendingMoreImages = ArrayList<String>()

    private var speech: TextToSpeech? = null
    /**
     * Set by the TextToSpeech init callback. speak refuses to talk until it is true.
     */
    private var speechReady = false

    private lateinit var drawer: DrawerLayout
    private lateinit var navAdapter: NavAdapter
    private lateinit var navList: RecyclerView
    private var navSearch: EditText? = null

    /**
     * The project that answers are saved into. These values are passed to appSave and projectSave
     * and replaced by the saved id. startNewConversation clears them.
     */
    private var projectId: String? = null
    private var projectTitle: String? = null

    /**
     * When this is non-blank or projectFiles is not empty, sendMessage puts projectContext() in
     * front of the request.
     */
    private var projectHtml: String? = null

    /**
     * Files of a multi-file project. projectContext prefers them over projectHtml.
     */
    private val projectFiles = ArrayList<ProjectFile>()

    /**
     * Holds only the typed text of the last send, without any document content. extractCode checks
     * it to decide whether to ask for missing code.
     */
    private var lastUserText = ""

    private lateinit var adapter: ChatAdapter
    private lateinit var list: RecyclerView
    private lateinit var navAccount: TextView
    private lateinit var emptyHint: TextView
    private lateinit var input: EditText
    private lateinit var send: ImageButton
    private lateinit var targetChat: TextView
    private lateinit var targetSite: TextView
    private lateinit var modeSpec: TextView
    /**
     * convItems is what NavAdapter shows, and allConversations is the full list from the server.
     * filterConversations copies the matching entries from the second list into the first.
     */
    private val convItems = ArrayList<ConvSummary>()
    private val allConversations = ArrayList<ConvSummary>()
    private lateinit var titleView: TextView

    /**
     * ProjectsActivity returns an id, a title, HTML and a flag marking a multi-file project.
     * Cancelled or empty results are ignored.
     */
    private val projectsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        startProject(
            data.getStringExtra(ProjectsActivity.EXTRA_ID),
            data.getStringExtra(ProjectsActivity.EXTRA_TITLE),
            data.getStringExtra(ProjectsActivity.EXTRA_HTML),
            data.getBooleanExtra(ProjectsActivity.EXTRA_PROJECT, false),
        )
    }

    /**
     * A chosen phrase is appended to the input through insertTemplate. A blank phrase or a
     * cancelled result does nothing.
     */
    private val abilitiesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val phrase = result.data?.getStringExtra(AbilitiesActivity.EXTRA_PHRASE)
        if (result.resultCode != RESULT_OK || phrase.isNullOrBlank()) return@registerForActivityResult
        insertTemplate(phrase)
    }

    private val photoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) loadPhoto(uri)
    }

    private val documentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) loadDocument(uri)
    }

    /**
     * Only the first recognition result is used, matching the EXTRA_MAX_RESULTS of 1 set in
     * startVoice.
     */
    private val voiceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull().orEmpty()
        if (spoken.isBlank()) {
            toast(getString(R.string.voice_no))
        } else {
            input.setText(spoken)
            input.setSelection(spoken.length)
        }
    }

    // Reveals streamed text step by step and watches the stream: no first event in time
    // means a plain request instead, silence after events means the turn has stalled.
    private val ticker = object : Runnable {
        override fun run() {
            val msg = ticking ?: return

            // Each tick reveals a sixth of the hidden text, but at least 2 characters. With 120
            // characters hidden the steps are 20, 16, 14 and so on, so long answers catch up
            // quickly and short ones finish 2 characters at a time.
            msg.tick++
            if (msg.streaming && msg.revealed < msg.text.length) {
                val step = ((msg.text.length - msg.revealed) / 6).coerceAtLeast(2)
                msg.revealed = (msg.revealed + step).coerceAtMost(msg.text.length)
            }
            // Only the last row is refreshed. This relies on the pending answer being the last
            // entry of shown while its agent is on screen.
            if (current == tickingAgent) {
                val pos = shown.size - 1
                if (pos in shown.indices) adapter.notifyItemChanged(pos)
            }

            // Silence is counted from startTicker or from the latest markEvent call.
            val quiet = System.currentTimeMillis() - lastEventAt
            if (!eventsSeen && quiet > FIRST_EVENT_MS) {
                val agentId = tickingAgent ?: current
                val context = tickingContext
                // This status stays visible while the fallback request runs.
                msg.status = getString(R.string.status_no_stream)
                if (current == agentId) {
                    val pos = shown.size - 1
                    if (pos in shown.indices) adapter.notifyItemChanged(pos)
                }
                // stopTicker raises currentTurn before the fallback starts. The stream's later
                // callbacks then drop, and the fallback captures the new turn.
                stopTicker()
                fallbackToPlainChat(agentId, context, msg)
                return
            }
            if (eventsSeen && quiet > STALL_MS) {
                stopTicker()
                finishTurn(tickingAgent ?: current, msg, getString(R.string.err_stalled), success = false)
                return
            }
            // The ticker reposts itself every 60 ms until one of the returns above or stopTicker
            // ends the chain.
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Prefs must exist before the history loop below reads the saved conversation ids.
        prefs = Prefs(this)
        drawer = findViewById(R.id.drawer)
        list = findViewById(R.id.messages)
        navList = findViewById(R.id.nav_list)
        input = findViewById(R.id.input)
        send = findViewById(R.id.send)
        emptyHint = findViewById(R.id.hint)
        titleView = findViewById(R.id.title)
        navAccount = findViewById(R.id.nav_account)

        AGENTS.forEach { agent ->
            histories[agent] = ArrayList()
            prefs.conversationId(agent)?.let { convIds[agent] = it }
        }

        // ChatAdapter takes these callbacks by position: run, save code, share, speak, copy and
        // repeat. Their order must match its constructor.
        adapter = ChatAdapter(
            shown,
            { runApp(it) },
            { saveCode(it) },
            { shareMessage(it) },
            { speak(it) },
            { copyMessage(it) },
            { repeatAnswer(it) },
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // The ticker calls notifyItemChanged every 60 ms. With no item animator, the row is
        // redrawn in place without a change animation each time.
        list.itemAnimator = null

        navAdapter = NavAdapter(
            convItems,
            { openFromNav(it) },
            { confirmDelete(it) },
        )
        navList.layoutManager = LinearLayoutManager(this)
        navList.adapter = navAdapter

        navSearch = findViewById(R.id.nav_search)
        // The drawer list is filtered again after every edit of the search field.
        navSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                filterConversations(s?.toString().orEmpty())
            }
        })

        targetChat = findViewById(R.id.target_chat)
        targetSite = findViewById(R.id.target_site)
        modeSpec = findViewById(R.id.mode_spec)
        targetChat.setOnClickListener { setTarget(MODE_CHAT) }
        targetSite.setOnClickListener { setTarget("site") }
        modeSpec.setOnClickListener { setMode(MODE_SPEC) }

        findViewById<TextView>(R.id.save_top).setOnClickListener { openCodeWindow() }
        findViewById<ImageView>(R.id.open_apps).setOnClickListener { openProjects() }
        findViewById<ImageView>(R.id.open_tasks).setOnClickListener { openTasks() }
        findViewById<ImageView>(R.id.open_feed).setOnClickListener { openFeed() }
        findViewById<ImageButton>(R.id.mic).setOnClickListener { startVoice() }
        findViewById<ImageButton>(R.id.attach).setOnClickListener { attach() }

        findViewById<TextView>(R.id.nav_memory).setOnClickListener { openMemory() }
        findViewById<TextView>(R.id.nav_abilities).setOnClickListener { openAbilities() }
        findViewById<TextView>(R.id.quick_find).setOnClickListener { insertTemplate(getString(R.string.quick_find_text)) }
        findViewById<TextView>(R.id.quick_ideas).setOnClickListener { insertTemplate(getString(R.string.quick_ideas_text)) }
        findViewById<TextView>(R.id.quick_letter).setOnClickListener { insertTemplate(getString(R.string.quick_letter_text)) }
        findViewById<TextView>(R.id.quick_task).setOnClickListener { insertTemplate(getString(R.string.quick_task_text)) }
        findViewById<TextView>(R.id.quick_draw).setOnClickListener { insertTemplate(getString(R.string.quick_draw_text)) }
        findViewById<TextView>(R.id.quick_build).setOnClickListener { insertTemplate(getString(R.string.quick_build_text)) }
        findViewById<TextView>(R.id.len_short).setOnClickListener { setLength("short") }
        findViewById<TextView>(R.id.len_normal).setOnClickListener { setLength("normal") }
        findViewById<TextView>(R.id.len_long).setOnClickListener { setLength("long") }
        // Highlights the answer-length chip saved in prefs.
        drawLength()

        // The engine starts asynchronously. Speech stays disabled until this callback reports
        // success, and then the Russian locale is set.
        speech = TextToSpeech(this) { status ->
            speechReady = status == TextToSpeech.SUCCESS
            if (speechReady) speech?.language = Locale("ru", "RU")
        }

        // Reloads the conversation list from the server each time the drawer is opened from the
        // menu button.
        findViewById<ImageView>(R.id.menu).setOnClickListener {
            refreshChatList()
            drawer.openDrawer(Gravity.START)
        }
        findViewById<ImageView>(R.id.new_chat).setOnClickListener { startNewConversation() }
        findViewById<TextView>(R.id.nav_new).setOnClickListener {
            drawer.closeDrawer(Gravity.START)
            startNewConversation()
        }
        findViewById<TextView>(R.id.nav_logout).setOnClickListener { logout() }

        send.setOnClickListener { sendMessage() }
        // The keyboard's send action behaves like the send button. Other editor actions are not
        // consumed.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendMessage(); true } else false
        }

        renderAccount()
        // Switches to the first agent, which shows a greeting or loads the saved conversation. The
        // drawer list is then fetched.
        switchTo(AGENT_AUTO)
        refreshChatList()
    }

    override fun onDestroy() {
        // stopTicker removes pending ticker posts and raises currentTurn, so network callbacks
        // that arrive after destruction drop themselves.
        stopTicker()
        speech?.stop()
        speech?.shutdown()
        speech = null
        super.onDestroy()
    }

    @Deprecated("Желаемое поведение: сначала закрыть боковую панель")
    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
            return
        }
        super.onBackPressed()
    }

    /**
     * With preload, an empty history is filled in one of two ways. With no saved conversation id
     * it gets the greeting. Otherwise it is loaded from the server, and the greeting is added only
     * if the load returns nothing and the list is still empty. render runs at once, possibly on an
     * empty list, and again when the load ends if the agent is still current. openFromNav passes
     * false because it runs its own load.
     */
    private fun switchTo(agent: String, preload: Boolean = true) {
        current = agent
        renderTabs()

        val msgs = histories.getValue(agent)
        if (preload && msgs.isEmpty() && agent !in loading) {
            val convId = convIds[agent]
            if (convId == null) {
                msgs.add(Msg("agent", greeting(agent)))
            } else {
                loading.add(agent)
                ApiClient.load(getBase(), prefs.token, prefs.owner, convId) { result ->
                    runOnUiThread {
                        loading.remove(agent)
                        val restored = result.getOrNull()
                        // Restored messages replace anything added to the list while the load was
                        // running.
                        if (!restored.isNullOrEmpty()) {
                            msgs.clear()
                            msgs.addAll(restored)
                        } else if (msgs.isEmpty()) {
                            msgs.add(Msg("agent", greeting(agent)))
                        }
                        if (current == agent) render()
                    }
                }
            }
        }
        render()
    }

    private fun renderTabs() {
        // In spec mode only the spec tab is highlighted. The chat or site tab lights up only
        // outside spec mode.
        val spec = mode == MODE_SPEC
        input.setHint(if (spec) R.string.mode_spec_hint else R.string.hint_chat)
        targetChat.visibility = View.VISIBLE
        targetSite.visibility = View.VISIBLE
        modeSpec.visibility = View.VISIBLE
        styleTab(targetChat, !spec && target == MODE_CHAT)
        styleTab(targetSite, !spec && target == "site")
        styleTab(modeSpec, spec)
    }

    /**
     * Choosing a target always returns to chat mode. setMode keeps the target, so leaving spec
     * mode shows the earlier target again.
     */
    private fun setTarget(value: String) { target = value; mode = MODE_CHAT; renderTabs() }
    private fun setMode(value: String) { mode = value; renderTabs() }

    private fun styleTab(tab: TextView, selected: Boolean) {
        tab.isSelected = selected
        tab.setTextColor(
            ContextCompat.getColor(this, if (selected) R.color.accent else R.color.text_secondary)
        )
    }

    private fun render() {
        val msgs = histories.getValue(current)
        // The adapter's list is rebuilt from the current history, and the empty hint shows only
        // when there are no messages at all.
        shown.clear()
        shown.addAll(msgs)
        adapter.notifyDataSetChanged()
        emptyHint.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        titleView.text = dialogTitle(current)
        if (shown.isNotEmpty()) list.scrollToPosition(shown.size - 1)
    }

    private fun greeting(@Suppress("UNUSED_PARAMETER") agent: String): String =
        getString(R.string.greeting_assistant)

    /**
     * The first user message, with newlines turned into spaces and cut to 44 characters, names the
     * dialog. If there is none, the app name is used.
     */
    private fun dialogTitle(agent: String): String {
        val firstQuestion = histories.getValue(agent).firstOrNull { it.role == "user" }?.text
        if (!firstQuestion.isNullOrBlank()) return firstQuestion.replace('\n', ' ').take(44)
        return getString(R.string.app_name)
    }

    private fun sendMessage() {
        if (busy) return
        val typed = input.text?.toString()?.trim().orEmpty()
        val image = pendingImage
        val preview = pendingPreview
        val document = pendingDocument
        val moreImages = pendingMoreImages.toList()
        // There must be text, an image or a document to send. Extra PDF pages travel only together
        // with pendingImage.
        if (typed.isEmpty() && image == null && document == null) return
        lastUserText = typed

        val agentId = current
        // Input and attachments are cleared before the request, so each attachment goes out only
        // once.
        input.setText("")
        pendingImage = null
        pendingPreview = null
        pendingDocument = null
        pendingMoreImages.clear()

        var messageText = typed
        if (document != null) {
            // Document text comes first, followed by "Вопрос:" ("Question:") and the typed text.
            // For example, typed "кратко" with document "Документ «a.txt»:\n\nabc" gives "Документ
            // «a.txt»:\n\nabc\n\nВопрос: кратко".
            messageText = if (typed.isEmpty()) document else document + "\n\nВопрос: " + typed
        }

        val msgs = histories.getValue(agentId)
        msgs.add(Msg("user", messageText).also {
            it.imageBase64 = image
            it.preview = preview
            it.moreImages.addAll(moreImages)
            // The user's own message is shown fully at once instead of being revealed by the
            // ticker.
            it.revealed = messageText.length
        })
        // The empty agent placeholder that the stream fills in. It records the target chosen at
        // send time.
        val placeholder = Msg("agent", "", null, false, true).also { it.target = target }
        msgs.add(placeholder)
        // The request holds every message up to and including the new user message, but not the
        // placeholder. filterIndexed makes a new list, so later changes to the history do not
        // reach the request.
        val withoutPlaceholder = msgs.filterIndexed { i, _ -> i != msgs.size - 1 }
        // When projectHtml is non-blank or project files are open, the project's code goes in
        // front as an extra user message. That message is sent but never stored in the history.
        val requestHistory = if (projectHtml.isNullOrBlank() && projectFiles.isEmpty()) withoutPlaceholder
        else listOf(Msg("user", projectContext())) + withoutPlaceholder

        if (agentId == current) {
            // The user message and the placeholder are appended to shown directly, without
            // rebuilding the list through render.
            shown.add(msgs[msgs.size - 2])
            shown.add(placeholder)
            adapter.notifyDataSetChanged()
            emptyHint.visibility = View.GONE
            list.scrollToPosition(shown.size - 1)
        }

        busy = true
        send.isEnabled = false
        // turn marks this send. Every stream callback compares it with currentTurn, so callbacks
        // from an older send do nothing.
        val turn = ++currentTurn
        startTicker(agentId, placeholder, requestHistory)
        // packets and finished are read and changed only inside runOnUiThread blocks. markEvent is
        // the only part that runs on the callback thread.
        var packets = false
        var finished = false
        val markEvent = {
            lastEventAt = System.currentTimeMillis()
            eventsSeen = true
        }

        ApiClient.chatStream(
            getBase(),
            agentId,
            mode,
            target,
            requestHistory,
            prefs.owner,
            prefs.length,
            object : ApiClient.StreamListener {
                override fun onReply(text: String) = onEvent {
                    // The first reply clears the placeholder status. packets also tells
                    // onError whether any text came over the stream.
                    if (!packets) {
                        packets = true
                        placeholder.status = null
                    }
                    // The stream hands over the whole answer so far.
                    placeholder.text = text
                }

                override fun onThoughts(text: String) = onEvent { placeholder.thoughts = text }

                override fun onStatus(text: String) = onEvent {
                    placeholder.status = text
                    placeholder.steps.add(text)
                }

                override fun onPlan(steps: List<String>) = onEvent {
                    placeholder.planSteps.clear()
                    placeholder.planSteps.addAll(steps)
                }

                override fun onImage(url: String) = onEvent {
                    // A relative image path gets the backend base in front of it. For example,
                    // "/img/k9" becomes getBase() + "/img/k9".
                    placeholder.imageUrl = if (url.startsWith("http")) url else getBase() + url
                }

                override fun onReminder(at: String, what: String) = onEvent { scheduleReminder(at, what) }

                private fun onEvent(apply: () -> Unit) {
                    // This first check skips posting work for an old turn. The second check on the
                    // UI thread covers a turn that ended between the post and its run.
                    if (turn != currentTurn) return
                    markEvent()
                    runOnUiThread {
                        // finished stops a late event from changing an answer already closed by
                        // onDone or onError.
                        if (turn != currentTurn || finished) return@runOnUiThread
                        apply()
                    }
                }

                override fun onDone(model: String) {
                    if (turn != currentTurn) return
                    markEvent()
                    runOnUiThread {
                        if (turn != currentTurn || finished) return@runOnUiThread
                        // finished is set before finishTurn, so events posted afterwards cannot
                        // change the closed answer.
                        finished = true
                        finishTurn(agentId, placeholder, null, success = true)
                    }
                }

                override fun onError(message: String) {
                    // An error does not call markEvent, so it never resets the ticker's silence
                    // clock.
                    if (turn != currentTurn) return
                    runOnUiThread {
                        if (turn != currentTurn || finished) return@runOnUiThread
                        finished = true
                        // Nothing arrived over the stream: ask once more without streaming.
                        if (!packets) {
                            stopTicker()
                            // The fallback repeats the same request history that the stream was
                            // given.
                            fallbackToPlainChat(agentId, requestHistory, placeholder)
                        } else {
                            // When text had already arrived, it is kept. finishTurn adds the error
                            // text only when the answer is blank.
                            finishTurn(agentId, placeholder, message, success = false)
                        }
                    }
                }
            },
        )
    }

    private fun startTicker(agentId: String, pending: Msg, historySnapshot: List<Msg>) {
        ticking = pending
        tickingAgent = agentId
        tickingContext = historySnapshot
        // The silence clock starts at send time, and eventsSeen starts false, so the ticker
        // applies the first-event limit.
        eventsSeen = false
        lastEventAt = System.currentTimeMillis()
        // Removing the ticker first keeps a single ticker chain running, even if an earlier one
        // was still posted.
        handler.removeCallbacks(ticker)
        handler.postDelayed(ticker, TICK_MS)
    }

    private fun stopTicker() {
        // The stream's turn is over: its late callbacks no longer match currentTurn and drop
        // themselves. A fallback request captures the new value.
        currentTurn++
        ticking = null
        tickingAgent = null
        tickingContext = emptyList()
        handler.removeCallbacks(ticker)
    }

    private fun fallbackToPlainChat(agentId: String, historySnapshot: List<Msg>, answer: Msg) {
        // The turn is read after stopTicker has raised it. Any later stopTicker, for example in
        // onDestroy, makes this reply drop.
        val turn = currentTurn
        ApiClient.chat(getBase(), agentId, mode, target, historySnapshot, prefs.owner, prefs.length) { result ->
            runOnUiThread {
                if (turn != currentTurn) return@runOnUiThread
                lastEventAt = System.currentTimeMillis()
                val reply = result.getOrNull()
                if (reply == null) {
                    // With no reply, the exception's message becomes the error text. A null
                    // message leaves just the error prefix.
                    finishTurn(agentId, answer, result.exceptionOrNull()?.message.orEmpty(), success = false)
                    return@runOnUiThread
                }
                answer.text = reply.text
                // Thoughts from the plain reply are stored collapsed.
                if (!reply.thoughts.isNullOrBlank()) {
                    answer.thoughts = reply.thoughts
                    answer.expanded = false
                }
                finishTurn(agentId, answer, null, success = true)
            }
        }
    }

    private fun finishTurn(agentId: String, answer: Msg, error: String?, success: Boolean) {
        // stopTicker raises currentTurn, so any stream or ticker work still pending for this turn
        // drops from here on.
        stopTicker()
        // An error replaces only a blank answer, and its thoughts are cleared. Text that was
        // already streamed stays, and the error shows only through the unblocked send button.
        if (error != null && answer.text.isBlank()) {
            answer.text = getString(R.string.error_prefix) + " " + error
            answer.thoughts = null
            answer.expanded = false
        }
        answer.streaming = false
        answer.status = null
        // Reveals the whole text at once, in case the ticker had not caught up yet.
        answer.revealed = answer.text.length
        busy = false
        send.isEnabled = true
        if (agentId == current) {
            val pos = shown.size - 1
            if (pos in shown.indices) adapter.notifyItemChanged(pos)
            if (shown.isNotEmpty()) list.scrollToPosition(shown.size - 1)
            titleView.text = dialogTitle(agentId)
        }
        if (success) {
            // Image links are stripped before extractCode reads the text. persist runs after both,
            // so the stored text is the cleaned one.
            extractImage(answer)
            extractCode(answer)
            persist(agentId)
            refreshChatList()
        }
    }
    private fun extractImage(answer: Msg) {
        // Odd parts lie inside ``` fences: code keeps its image paths, only the prose is read.
        val parts = answer.text.split("```")
        // For example, "a ```x /img/q``` b /img/r" splits into ["a ", "x /img/q", " b /img/r"].
        // Only the even parts are searched, so "/img/r" is found.
        val withImage = IMAGE_ANYWHERE.find(parts.filterIndexed { i, _ -> i % 2 == 0 }.joinToString("\n"))?.value
        // An image URL already sent through onImage takes precedence over one found in the text.
        if (answer.imageUrl.isNullOrBlank() && !withImage.isNullOrBlank()) {
            answer.imageUrl = if (withImage.startsWith("http")) withImage else getBase() + withImage
        }
        // Each prose part loses full markdown images, parenthesised targets, bare absolute links,
        // remaining /img/ paths and empty brackets, in that order. Three or more newlines then
        // collapse to two and the text is trimmed.
        val cleaned = parts.mapIndexed { i, part ->
            if (i % 2 == 1) part else part
                .replace(IMAGE_MARKDOWN, "")
                .replace(PARENTHESISED_IMAGE, "")
                .replace(BARE_IMAGE, "")
                .replace(IMAGE_ANYWHERE, "")
                .replace(EMPTY_MARKDOWN, "")
        }.joinToString("```")
            .replace(Regex("""\n{3,}"""), "\n\n")
            .trim()
        answer.text = cleaned
    }

    private fun extractCode(answer: Msg) {
        // Multi-file output is tried first. The prose before the first "=== FILE:" header stays as
        // the visible text and the files go to the project.
        val files = ProjectExtract.split(answer.text)
        if (files.isNotEmpty()) {
            answer.text = answer.text.substringBefore("=== FILE:").trim()
            answer.projectFiles.addAll(files)
            answer.target = target
            saveProjectFiles(answer)
            return
        }
        val split = CodeExtract.split(answer.text)
        val code = split.code
        // With no code, the answer is nudged only outside spec mode and only when the last typed
        // text looks like a build request. Otherwise only its row is refreshed.
        if (code == null) {
            if (mode != MODE_SPEC && looksLikeBuild(lastUserText)) {
                nudgeForCode(answer)
                return
            }
            notifyMessage(answer)
            return
        }
        answer.text = split.text
        // The extracted code is passed through Viewport.fit before it is stored. answer.target
        // takes the target at finish time.
        answer.code = Viewport.fit(code)
        answer.target = target
        saveProject(answer)
        // A site is published only for the "site" target outside spec mode.
        if (target == "site" && mode != MODE_SPEC) publish(answer)
        else notifyMessage(answer)
    }

    private fun saveProject(answer: Msg) {
        val code = answer.code ?: return
        val title = projectTitle ?: dialogTitle(current)
        // The save runs asynchronously. On success, the returned id becomes projectId for the next
        // saves, and projectHtml makes later requests carry this code. A failure changes nothing.
        ApiClient.appSave(getBase(), prefs.token, prefs.owner, projectId, title, code) { result ->
            runOnUiThread {
                val saved = result.getOrNull() ?: return@runOnUiThread
                projectId = saved.id
                projectTitle = title
                projectHtml = code
                answer.appId = saved.id
                answer.appVersion = saved.version
                notifyMessage(answer)
            }
        }
    }

    private fun saveProjectFiles(answer: Msg) {
        val title = projectTitle ?: dialogTitle(current)
        // On success, the answer's files replace projectFiles, so the next request carries this
        // version of the project. The answer also gets the project's URL.
        ApiClient.projectSave(getBase(), prefs.token, prefs.owner, projectId, title, answer.projectFiles) { result ->
            runOnUiThread {
                val saved = result.getOrNull() ?: return@runOnUiThread
                projectId = saved.id
                projectTitle = title
                projectFiles.clear(); projectFiles.addAll(answer.projectFiles)
                answer.appId = saved.id
                answer.appVersion = saved.version
                answer.projectUrl = saved.url
                notifyMessage(answer)
            }
        }
    }
    private fun projectContext(): String {
        // Multi-file projects are listed with the same "=== FILE: path ===" headers that
        // extractCode splits on. The Russian text asks the model to return every file in full
        // under those headers.
        if (projectFiles.isNotEmpty()) {
            val tree = projectFiles.joinToString("\n\n") { f ->
                "=== FILE: ${f.path} ===\n```\n${f.content}\n```"
            }
            return "Продолжаем работу над проектом «${projectTitle ?: ""}». " +
                "Вот его файлы:\n\n$tree\n\n" +
                "Внеси нужные правки и верни ВСЕ файлы проекта целиком, " +
                "с теми же строками «=== FILE: имя ===», ничего не пропуская и не сокращая."
        }
        // For a single file, the current code goes in an html fence, and the model is asked to
        // return the whole file without shortening it.
        return "Продолжаем работу над приложением «${projectTitle ?: ""}». " +
            "Вот его текущий код:\n```html\n${projectHtml ?: ""}\n```\n" +
            "Внеси нужные правки и верни ВЕСЬ файл целиком, ничего не сокращая."
    }

    private fun nudgeForCode(answer: Msg) {
        val msgs = histories.getValue(current)
        // The follow-up request holds the history without this answer, then the answer's text as
        // an agent message, then NUDGE as a user message.
        val base = msgs.filter { it !== answer }
        val nudge = base + listOf(
            Msg("agent", answer.text),
            Msg("user", NUDGE),
        )
        answer.status = getString(R.string.status_asking_code)
        answer.streaming = true
        notifyMessage(answer)
        // This request uses current rather than the agent that produced the answer. It is not tied
        // to currentTurn.
        ApiClient.chat(getBase(), current, mode, target, nudge, prefs.owner, prefs.length) { result ->
            runOnUiThread {
                answer.streaming = false
                answer.status = null
                val reply = result.getOrNull()
                val split = reply?.let { CodeExtract.split(it.text) }
                // If no reply comes, or the reply has no code, the first answer stays as it was
                // and only a toast tells the user.
                if (reply == null || split == null || split.code == null) {
                    toast(getString(R.string.err_no_code))
                    notifyMessage(answer)
                    return@runOnUiThread
                }
                answer.text = split.text
                answer.code = Viewport.fit(split.code.orEmpty())
                answer.target = target
                saveProject(answer)
                if (!reply.thoughts.isNullOrBlank()) answer.thoughts = reply.thoughts
                // finishTurn had already persisted the history, so it is persisted again here with
                // the code included.
                if (target == "site") publish(answer) else notifyMessage(answer)
                persist(current)
                refreshChatList()
            }
        }
    }

    private fun publish(answer: Msg) {
        val code = answer.code ?: return
        // The publishing flag lets the row show progress until the result arrives. siteUrl ends up
        // null on failure.
        answer.publishing = true
        notifyMessage(answer)
        ApiClient.publish(getBase(), prefs.token, prefs.owner, code, dialogTitle(current)) { result ->
            runOnUiThread {
                answer.publishing = false
                answer.siteUrl = result.getOrNull()
                if (answer.siteUrl == null) {
                    toast(getString(R.string.error_prefix) + " " + result.exceptionOrNull()?.message.orEmpty())
                }
                notifyMessage(answer)
            }
        }
    }

    private fun notifyMessage(answer: Msg) {
        // Looks up the row by identity. If the message is not on screen, because another agent is
        // shown or the history was reloaded, nothing is refreshed.
        for (i in shown.indices) {
            if (shown[i] === answer) { adapter.notifyItemChanged(i); return }
        }
    }

    private fun runApp(answer: Msg) {
        // A project URL comes first. Otherwise a published site URL is opened, or the inline HTML
        // is run. With no code and no project URL, nothing opens.
        answer.projectUrl?.takeIf { it.isNotBlank() }?.let { url ->
            startActivity(
                Intent(this, AppRunnerActivity::class.java)
                    .putExtra(AppRunnerActivity.EXTRA_URL, url)
                    .putExtra(AppRunnerActivity.EXTRA_TITLE, dialogTitle(current)),
            )
            return
        }
        val code = answer.code ?: return
        val siteUrl = answer.siteUrl
        val intent = Intent(this, AppRunnerActivity::class.java)
            .putExtra(AppRunnerActivity.EXTRA_TITLE, dialogTitle(current))
        if (!siteUrl.isNullOrBlank()) {
            intent.putExtra(AppRunnerActivity.EXTRA_URL, siteUrl)
        } else {
            intent.putExtra(AppRunnerActivity.EXTRA_HTML, code)
        }
        startActivity(intent)
    }

    private fun saveCode(answer: Msg) {
        openCodeWindow(answer.code)
    }

    private fun openCodeWindow(explicit: String? = null) {
        // Without explicit code, the newest message in the current history that holds code is
        // used.
        val code = explicit
            ?: histories.getValue(current).lastOrNull { !it.code.isNullOrBlank() }?.code
        if (code.isNullOrBlank()) { toast(getString(R.string.result_no_code)); return }
        startActivity(
            Intent(this, CodeActivity::class.java)
                .putExtra("code", code)
                .putExtra("title", dialogTitle(current)),
        )
    }

    private fun attach() {
        val options = arrayOf<CharSequence>(getString(R.string.attach_photo), getString(R.string.attach_document))
        AlertDialog.Builder(this)
            .setTitle(R.string.attach_title)
            .setItems(options) { _, which -> if (which == 0) pickPhoto() else pickDocument() }
            .show()
    }

    private fun pickPhoto() = photoPicker.launch("image/*")

    private fun pickDocument() =
        documentPicker.launch(
            arrayOf(
                "application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "text/plain", "text/csv", "text/markdown",
                "*/*",
            ),
        )

    private fun loadDocument(uri: Uri) {
        toast(getString(R.string.doc_reading))
        // Reading runs on a plain thread, and the pending fields are set back on the UI thread. An
        // exception or empty output ends in the doc_failed toast.
        Thread {
            val name = documentName(uri)
            val extracted = runCatching {
                if (name.lowercase(Locale.ROOT).endsWith(".pdf")) {
                    // Each PDF page bitmap becomes a JPEG data URL at quality 80, and the page
                    // count is kept. For example, a 3-page a.pdf gives page 1 as pendingImage,
                    // pages 2 and 3 in pendingMoreImages, and a short note with the page count as
                    // the document text.
                    val pages = DocumentReader.pdfPages(this, uri)
                    if (pages.isEmpty()) null
                    else {
                        val pageImages = pages.map { bitmap ->
                        val jpeg = ByteArrayOutputStream().apply {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, this)
                        }
                        "data:image/jpeg;base64," +
                                Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
                    }
                    Triple("", pageImages, pages.size)
                    }
                } else {
                    val text = DocumentReader.readText(this, uri, name)
                    // Non-PDF files are read as text. Blank text counts as a failure.
                    if (text.isBlank()) null else Triple(text, emptyList<String>(), 0)
                }
            }.getOrNull()
            runOnUiThread {
                if (extracted == null) {
                    toast(getString(R.string.doc_failed))
                    return@runOnUiThread
                }
                val (documentText, pageImages, pages) = extracted
                pendingImage = pageImages.firstOrNull()
                // Document pages get no thumbnail, so pendingPreview is cleared.
                pendingPreview = null
                pendingDocument = if (pageImages.isEmpty())
                    "Документ «$name»:\n\n$documentText"
                else
                    "Документ «$name», страниц: $pages. Посмотри и разбери, что тут."
                pendingMoreImages.clear()
                pendingMoreImages.addAll(pageImages.drop(1))
                toast(getString(R.string.doc_ready))
            }
        }.start()
    }

    /**
     * Uses the provider's display name. If that is missing it falls back to the URI's last path
     * segment, and then to "документ" ("document").
     */
    private fun documentName(uri: Uri): String =
        runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (i >= 0 && c.moveToFirst()) c.getString(i) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "документ"

    private fun scheduleReminder(at: String, what: String) {
        // LocalDateTime.parse expects ISO local form, year-month-day then T and hours:minutes. The
        // time is read in the device's zone, and a time that is unparsable or already past shows
        // the bad-time toast.
        val time = runCatching { LocalDateTime.parse(at) }.getOrNull()
        if (time == null) {
            toast(getString(R.string.reminder_bad_time))
            return
        }
        val triggerAt = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        if (triggerAt <= System.currentTimeMillis()) {
            toast(getString(R.string.reminder_bad_time))
            return
        }
        val alarms = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, ReminderReceiver::class.java).putExtra(ReminderReceiver.EXTRA_TEXT, what)
        alarms.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            PendingIntent.getBroadcast(
                this,
                what.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        // The pattern prints day, month name and 24-hour time. The literal "в" means "at".
        toast(getString(R.string.reminder_set, time.format(DateTimeFormatter.ofPattern("d MMMM в HH:mm"))))
    }

    private fun loadPhoto(uri: Uri) {
        Thread {
            val pair = runCatching {
                // A missing stream or an undecodable image ends the thread without any message.
                // Only an exception leads to the attach_failed toast.
                val bitmap = contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream)
                } ?: return@Thread
                val scaled = shrink(bitmap)
                val jpeg = ByteArrayOutputStream().apply {
                    scaled.compress(Bitmap.CompressFormat.JPEG, 80, this)
                }
                // The bitmap is kept for the preview, and the Base64 text becomes a data URL on
                // the UI thread.
                scaled to Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
            }.getOrNull()

            runOnUiThread {
                if (pair == null) {
                    toast(getString(R.string.attach_failed))
                    return@runOnUiThread
                }
                pendingPreview = pair.first
                pendingImage = "data:image/jpeg;base64," + pair.second
                toast(getString(R.string.attach_hint))
            }
        }.start()
    }

    private fun shrink(source: Bitmap): Bitmap {
        val longest = maxOf(source.width, source.height)
        // For example, a 4000×3000 photo gives a ratio of 0.32 and becomes 1280×960. Images with
        // both sides at 1280 or less are returned unchanged.
        if (longest <= MAX_IMAGE_SIDE) return source
        val ratio = MAX_IMAGE_SIDE.toFloat() / longest
        return Bitmap.createScaledBitmap(
            source,
            (source.width * ratio).toInt().coerceAtLeast(1),
            (source.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * The chosen length is stored in prefs and sent with every chat request.
     */
    private fun setLength(value: String) { prefs.length = value; drawLength() }

    private fun drawLength() {
        val length = prefs.length
        styleChip(findViewById(R.id.len_short), length == "short")
        styleChip(findViewById(R.id.len_normal), length == "normal")
        styleChip(findViewById(R.id.len_long), length == "long")
    }

    private fun styleChip(chip: TextView, selected: Boolean) {
        chip.isSelected = selected
        chip.setTextColor(ContextCompat.getColor(this, if (selected) R.color.accent else R.color.text_secondary))
    }

    private fun openMemory() {
        drawer.closeDrawer(Gravity.START)
        startActivity(Intent(this, MemoryActivity::class.java))
    }

    private fun openAbilities() {
        drawer.closeDrawer(Gravity.START)
        abilitiesLauncher.launch(Intent(this, AbilitiesActivity::class.java))
    }

    private fun insertTemplate(template: String) {
        // The local current here holds the input text. A phrase is appended after a space when
        // text is already present.
        val current = input.text?.toString().orEmpty()
        val next = if (current.isBlank()) template else "$current $template"
        input.setText(next)
        input.setSelection(next.length)
        input.requestFocus()
    }

    private fun speak(answer: Msg) {
        val engine = speech
        if (engine == null || !speechReady) { toast(getString(R.string.speak_unavailable)); return }
        engine.stop()
        // QUEUE_FLUSH drops whatever was still being spoken before the new answer starts.
        engine.speak(answer.text, TextToSpeech.QUEUE_FLUSH, null, "atlas")
    }

    private fun copyMessage(answer: Msg) {
        val text = answer.text.trim()
        if (text.isEmpty()) { toast(getString(R.string.copy_empty)); return }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        // A missing clipboard service shows the same toast as empty text.
        if (clipboard == null) { toast(getString(R.string.copy_empty)); return }
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        toast(getString(R.string.copy_done))
    }

    private fun repeatAnswer(answer: Msg) {
        // Finds the latest non-blank user message before this answer on screen and sends its text
        // again as a new turn. If a turn is still running, the text only lands in the input.
        val msgs = shown.toList()
        val agentIdx = msgs.indexOfFirst { it === answer }
        val question = if (agentIdx > 0) {
            msgs.subList(0, agentIdx).lastOrNull { it.role == "user" && it.text.isNotBlank() }
        } else null
        if (question == null) { toast(getString(R.string.repeat_nothing)); return }
        input.setText(question.text)
        sendMessage()
    }

    private fun startProject(projectId: String?, title: String?, html: String?, isProject: Boolean = false) {
        // An id is required. A single-file project also needs HTML, while a multi-file one loads
        // its files afterwards.
        if (projectId.isNullOrBlank()) {
            return
        }
        if (!isProject && html.isNullOrBlank()) return
        this.projectId = projectId
        projectTitle = title
        projectHtml = html
        projectFiles.clear()
        // Switches to the auto agent in chat mode and appends a notice naming the project.
        mode = MODE_CHAT; switchTo(AGENT_AUTO); renderTabs()
        histories.getValue(AGENT_AUTO)
            .add(Msg("agent", getString(R.string.continue_started, title ?: "")))
        render()
        if (isProject) loadProjectFiles(projectId)

    }

    private fun loadProjectFiles(id: String) {
        toast(getString(R.string.project_loading))
        ApiClient.projectGet(getBase(), prefs.token, prefs.owner, id) { result ->
            runOnUiThread {
                // The first value of the triple becomes the title and the third holds the files. A
                // failed load leaves the project without files.
                val triple = result.getOrNull() ?: return@runOnUiThread
                projectFiles.clear()
                projectFiles.addAll(triple.third)
                projectTitle = triple.first
            }
        }
    }

    private fun openTasks() = startActivity(Intent(this, TasksActivity::class.java))

    private fun openFeed() = startActivity(Intent(this, FeedActivity::class.java))

    private fun openProjects() {
        drawer.closeDrawer(Gravity.START)
        projectsLauncher.launch(Intent(this, ProjectsActivity::class.java))
    }

    /**
     * Raised by sendMessage and stopTicker. Every asynchronous callback compares the value it
     * captured with this one.
     */
    private var currentTurn = 0

    private fun startVoice() {
        val voice = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_start))
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try {
            voiceLauncher.launch(voice)
        } catch (error: Exception) {
            toast(getString(R.string.voice_unavailable))
        }
    }

    private fun shareMessage(answer: Msg) {
        // The link is the project URL if present, then the backend's /app/ page for a saved app,
        // then a published site. With none of them, only a toast is shown.
        val link = when {
            !answer.projectUrl.isNullOrBlank() -> answer.projectUrl!!
            !answer.appId.isNullOrBlank() -> getBase() + "/app/" + answer.appId
            !answer.siteUrl.isNullOrBlank() -> answer.siteUrl!!
            else -> ""
        }
        if (link.isBlank()) { toast(getString(R.string.apps_save_failed)); return }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, dialogTitle(current))
            putExtra(Intent.EXTRA_TEXT, "${dialogTitle(current)}\n$link")
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)))
    }

    private fun persist(agentId: String) {
        // Blank messages, such as an empty placeholder, are not stored. The conversation id is
        // created and saved to prefs on the first persist.
        val msgs = histories.getValue(agentId).filter { it.text.isNotBlank() }
        if (msgs.isEmpty()) return
        val convId = convIds[agentId] ?: UUID.randomUUID().toString().also {
            convIds[agentId] = it; prefs.setConversationId(agentId, it)
        }
        // The title is the first user message with newlines turned into spaces, cut to 60
        // characters. Without one, "Новый диалог" ("New dialog") is used.
        val title = msgs.firstOrNull { it.role == "user" }?.text
            ?.replace('\n', ' ')?.take(60) ?: "Новый диалог"
        // The save result is not read, so a failed save changes nothing on screen.
        ApiClient.save(getBase(), prefs.token, prefs.owner, convId, title, agentId, msgs) { _ ->
        }
    }

    private fun startNewConversation() {
        val agentId = current
        val msgs = histories.getValue(agentId)
        // A fresh conversation id is set at once. The project fields are cleared, so the next
        // requests carry no project context.
        msgs.clear()
        msgs.add(Msg("agent", greeting(agentId)))
        val convId = UUID.randomUUID().toString()
        convIds[agentId] = convId
        prefs.setConversationId(agentId, convId)
        projectId = null; projectTitle = null; projectHtml = null
        projectFiles.clear()
        render()
        toast(getString(R.string.new_dialog_done))
    }

    private fun refreshChatList() {
        ApiClient.history(getBase(), prefs.token, prefs.owner) { result ->
            runOnUiThread {
                // A failed load keeps the previous list. A successful one is filtered again by the
                // current search text.
                val loaded = result.getOrNull() ?: return@runOnUiThread
                allConversations.clear()
                allConversations.addAll(loaded)
                filterConversations(currentQuery())
            }
        }
    }

    private fun currentQuery(): String = navSearch?.text?.toString().orEmpty()

    private fun filterConversations(query: String) {
        // Matching is case-insensitive and checks the title or the agent name. A blank query shows
        // every conversation.
        val match = query.trim().lowercase(Locale.ROOT)
        val visible = if (match.isEmpty()) allConversations.toList()
        else allConversations.filter {
            it.title.lowercase(Locale.ROOT).contains(match) ||
                it.agent.lowercase(Locale.ROOT).contains(match)
        }
        convItems.clear()
        convItems.addAll(visible)
        navAdapter.notifyDataSetChanged()
    }

    private fun openFromNav(conversation: ConvSummary) {
        drawer.closeDrawer(Gravity.START)
        // preload is false so that switchTo does not start a second load. The new conversation id
        // is stored before the load, and a failure only shows a toast while the history stays as
        // it was.
        switchTo(AGENT_AUTO, preload = false)
        convIds[AGENT_AUTO] = conversation.id
        prefs.setConversationId(AGENT_AUTO, conversation.id)
        ApiClient.load(getBase(), prefs.token, prefs.owner, conversation.id) { result ->
            runOnUiThread {
                val restored = result.getOrNull()
                if (restored == null) {
                    toast(getString(R.string.error_prefix) + " " + result.exceptionOrNull()?.message.orEmpty())
                    return@runOnUiThread
                }
                val msgs = histories.getValue(AGENT_AUTO)
                msgs.clear()
                msgs.addAll(restored)
                if (current == AGENT_AUTO) render()
            }
        }
    }

    private fun confirmDelete(conversation: ConvSummary) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_title)
            .setMessage(conversation.title)
            .setPositiveButton(R.string.delete_yes) { _, _ -> deleteConversation(conversation) }
            .setNegativeButton(R.string.delete_no, null)
            .show()
    }

    private fun deleteConversation(conversation: ConvSummary) {
        ApiClient.deleteConversation(getBase(), prefs.token, prefs.owner, conversation.id) { result ->
            runOnUiThread {
                // Anything other than a true result counts as a failure and only shows a toast.
                if (result.getOrNull() != true) {
                    toast(getString(R.string.error_prefix) + " " + result.exceptionOrNull()?.message.orEmpty())
                    return@runOnUiThread
                }
                // Every agent still pointing at the deleted conversation gets a fresh id and a
                // greeting, so later saves do not write into the deleted id.
                AGENTS.forEach { agent ->
                    if (convIds[agent] == conversation.id) {
                        val fresh = UUID.randomUUID().toString()
                        convIds[agent] = fresh
                        prefs.setConversationId(agent, fresh)
                        val msgs = histories.getValue(agent)
                        msgs.clear()
                        msgs.add(Msg("agent", greeting(agent)))
                        if (agent == current) render()
                    }
                }
                toast(getString(R.string.delete_done))
                refreshChatList()
            }
        }
    }

    private fun logout() {
        // Clears the stored account and the onboarding flag, then replaces this screen with the
        // login screen.
        prefs.clearAccount()
        prefs.setOnboarded(false)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun renderAccount() {
        // A logged-in user sees the stored phone number, and anyone else sees the anonymous label.
        navAccount.text = if (prefs.isLoggedIn) prefs.phone.orEmpty() else getString(R.string.drawer_anonymous)
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun looksLikeBuild(text: String): Boolean {
        // Small talk at the start wins over build words. For example, "Привет, сделай игру" gives
        // false, while "сделай таймер" gives true.
        if (SMALL_TALK.containsMatchIn(text)) return false
        return BUILD_REQUEST.containsMatchIn(text)
    }
}
