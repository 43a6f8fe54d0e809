/*
 * Wraps a JSON-over-HTTP server API. Each public method builds a JSON body or a URL query, runs
 * the request on a shared three-thread pool through the private post or get helpers, and passes
 * the parsed result to a callback on that pool thread. Most methods wrap the work in runCatching,
 * so network errors, non-2xx statuses and JSON parse errors reach the callback as a failed Result,
 * while claim and save reduce every failure to 0 or false. chatStream opens its own connection and
 * reads a server-sent event stream line by line, pushing each event to a StreamListener. The pool
 * is the only state the calls share, so up to three requests run at once and callbacks arrive in
 * any order.
 */
package com.qualevel.agent

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-клиент сервера Atlas: все запросы выполняются на фоновом пуле из трёх потоков.
 */
object ApiClient {

    /**
     * Shared by every call. A fourth request waits in the pool's queue until a thread is free, and
     * a chatStream keeps its thread busy until the stream closes.
     */
    private val pool = Executors.newFixedThreadPool(3)

    /**
     * The connect timeout is the same for post, get and chatStream. Read timeouts are chosen per
     * call from the constants below.
     */
    private const val CONNECT_MS = 20_000
    private const val READ_LONG_MS = 150_000   // чат, сохранение проекта, запуск задачи
    private const val READ_SHORT_MS = 30_000   // лёгкие запросы (сохранение/загрузка/профиль)
    /**
     * Only drawImage uses this.
     */
    private const val DRAW_TIMEOUT_MS = 90_000 // генерация картинки
    private const val STREAM_IDLE_MS = 120_000 // простой потока SSE между событиями

    /** Отправляет чат на сервер; результат возвращается в callback на фоновом потоке. */
    fun chat(
        base: String,
        agent: String,
        mode: String,
        target: String,
        history: List<Msg>,
        owner: String = "",
        length: String = "normal",
        cb: (Result<ChatReply>) -> Unit,
    ) {
        // The whole job runs on a pool thread, including building the body. chat returns at once,
        // and the caller learns the outcome only through cb.
        pool.execute {
            // Any throwable becomes Result.failure for cb. That covers I/O errors, the
            // IOExceptions thrown below, and a JSONException from a 2xx body that is not valid
            // JSON.
            runCatching {
                val body = JSONObject().apply {
                    put("agent", agent)
                    put("mode", mode)
                    put("target", target)
                    put("length", length)
                    // owner is sent only when it is non-blank, so the default leaves the key out
                    // of the body.
                    if (owner.isNotBlank()) put("owner", owner)
                    put("messages", messagesOf(history))
                }.toString()
                // A null token means chat sends no Authorization header.
                val (code, rawResp) = post("$base/chat", body, READ_LONG_MS, null)
                // The message joins the status code with errorOf's extract. For example, status
                // 500 with body {"error":"busy"} gives "HTTP 500 busy".
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(rawResp)}")
                val json = JSONObject(rawResp)
                val reply = json.optString("reply")
                // optString returns "" when "reply" is absent, so a missing field and a blank
                // reply both fail here.
                if (reply.isBlank()) throw IOException("Пустой ответ от сервера")
                // A blank or missing "thoughts" field becomes null. The caller can then tell "no
                // thoughts" apart from empty text.
                ChatReply(reply, json.optString("thoughts").ifBlank { null })
            }.let { cb(it) }
        }
    }

    // Сериализация истории диалога (общая для чата и потоковой передачи).
    private fun messagesOf(history: List<Msg>): JSONArray = JSONArray().apply {
        // Every message sends role and content. Images are attached only to the last message,
        // found by comparing the index with history.lastIndex. An empty history gives an empty
        // array.
        history.forEachIndexed { i, m ->
            put(JSONObject().apply {
                put("role", m.role)
                put("content", m.text)
                // The single image goes under "image", and only when imageBase64 is neither null
                // nor blank.
                if (i == history.lastIndex && !m.imageBase64.isNullOrBlank()) put("image", m.imageBase64)
                // доп. картинки последнего сообщения
                if (i == history.lastIndex && m.moreImages.isNotEmpty()) {
                    // Extra images go in a separate "images" array, in list order. This is checked
                    // independently of whether "image" was set.
                    put("images", JSONArray().apply { m.moreImages.forEach { put(it) } })
                }
            })
        }
    }

    /**
     * Потоковый чат через SSE: сервер присылает «мысли» по мере обдумывания и финальный
     * «reply». Колбэки идут на фоновом потоке.
     */
    interface StreamListener {
        /** Накопленный текст «мыслей» модели (приходит по мере обдумывания). */
        fun onThoughts(text: String)
        /** Накопленный текст ответа. */
        fun onReply(text: String)
        /** Служебное сообщение. */
        fun onStatus(text: String)
        /** План действий агента (по шагам). */
        fun onPlan(steps: List<String>) {}
        /** Сервер поставил напоминание на время. */
        fun onReminder(at: String, what: String) {}
        /**
         * A default no-op, like onPlan and onReminder, so a listener overrides only the events it
         * handles. chatStream calls it only with a non-blank URL.
         */
        fun onImage(url: String) {}
        /** Завершение: итоговая модель. */
        fun onDone(model: String)
        /** Ошибка. */
        fun onError(message: String)
    }

    /** POST /chat/stream с SSE. Соединение живёт, пока думает модель (тайм-аут чтения — на простой). */
    fun chatStream(
        base: String,
        agent: String,
        mode: String,
        target: String,
        history: List<Msg>,
        owner: String = "",
        length: String = "normal",
        listener: StreamListener,
    ) {
        // Unlike the other calls, results arrive through listener methods instead of a Result, and
        // each failure path reports through onError.
        pool.execute {
            try {
                // The body is the same as the one chat builds, so both endpoints receive the same
                // fields.
                val body = JSONObject().apply {
                    put("agent", agent)
                    put("mode", mode)
                    put("target", target)
                    put("length", length)
                    if (owner.isNotBlank()) put("owner", owner)
                    put("messages", messagesOf(history))
                }.toString()
                // A separate connection is needed because post reads the whole response with
                // readText, which would return only after the stream closes. No Authorization
                // header is set here.
                val conn = (URL("$base/chat/stream").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = CONNECT_MS
                    // A silence longer than this makes readLine throw SocketTimeoutException,
                    // which the outer catch turns into onError.
                    readTimeout = STREAM_IDLE_MS  // между событиями, не на весь обдум
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "text/event-stream")
                }
                // This try/finally disconnects on every exit. That includes the early return on a
                // non-2xx status and exceptions thrown from listener callbacks.
                try {
                    // The body must be written before responseCode is read, because reading
                    // responseCode completes the request.
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        // errorStream can be null. In that case err is empty and onError receives
                        // errorOf's result for an empty body.
                        val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                        // return@execute leaves the pool task. The finally block still
                        // disconnects.
                        listener.onError(errorOf(err)); return@execute
                    }
                    // Both builders grow across events, so onThoughts and onReply always receive
                    // the full text so far, not only the latest fragment.
                    val thoughts = StringBuilder()
                    val reply = StringBuilder()
                    // A done or error event sets this flag. The check after the loop uses it so
                    // that no second error is reported.
                    var ended = false
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                        var line: String?
                        while (r.readLine().also { line = it } != null) {
                            // The line is trimmed before the prefix test. The next check then
                            // skips blank lines and any SSE field other than data, such as event:,
                            // id: or comments.
                            val l = line!!.trim()
                            if (!l.startsWith("data:")) continue
                            // Drops the five characters "data:" and any spaces after them. For
                            // example, data: {"type":"done"} leaves {"type":"done"}.
                            val payload = l.substring(5).trim()
                            if (payload.isEmpty()) continue
                            // A payload that is not a JSON object is skipped and does not end the
                            // stream. An unknown "type" also matches no branch and is ignored.
                            val ev = runCatching { JSONObject(payload) }.getOrNull() ?: continue
                            // Reading continues after done or error events. The loop ends only
                            // when the server closes the stream or a read fails.
                            when (ev.optString("type")) {
                                "thought" -> { thoughts.append(ev.optString("text")); listener.onThoughts(thoughts.toString()) }
                                "reply" -> { reply.append(ev.optString("text")); listener.onReply(reply.toString()) }
                                "status" -> listener.onStatus(ev.optString("text"))
                                "reminder" -> listener.onReminder(ev.optString("when"), ev.optString("what"))
                                "plan" -> {
                                    // A missing "steps" array gives null here.
                                    val arr = ev.optJSONArray("steps")
                                    // When arr is null the range is 0 until 0 and map never runs.
                                    // Otherwise each entry is read with optString.
                                    val steps = (0 until (arr?.length() ?: 0)).map { arr?.optString(it) ?: "" }
                                    if (steps.isNotEmpty()) listener.onPlan(steps)
                                }
                                "image" -> { val u = ev.optString("url"); if (u.isNotBlank()) listener.onImage(u) }
                                "done" -> { ended = true; listener.onDone(ev.optString("model")) }
                                "error" -> { ended = true; listener.onError(ev.optString("message")) }
                            }
                        }
                    }
                    // This runs only when the stream ends without an exception. A stream that sent
                    // no text and neither done nor error ends in onError here.
                    if (!ended && reply.isEmpty() && thoughts.isEmpty()) listener.onError("Модель не ответила")
                } finally {
                    // Runs after all listener callbacks, so onDone or onError fire before the
                    // connection is released.
                    conn.disconnect()
                }
            } catch (e: Throwable) {
                // Catches everything, including a malformed URL, timeouts and exceptions thrown by
                // listener callbacks. So an exception inside onDone leads to a later onError call.
                // A null message is replaced by a generic text.
                listener.onError(e.message ?: "Ошибка сети")
            }
        }
    }

    /** POST /register — регистрация по телефону и паролю. */
    fun register(base: String, phone: String, password: String, cb: (Result<AuthInfo>) -> Unit) =
        auth("$base/register", phone, password, cb)

    /** POST /login — вход по телефону и паролю. */
    fun login(base: String, phone: String, password: String, cb: (Result<AuthInfo>) -> Unit) =
        auth("$base/login", phone, password, cb)

    /**
     * Shared by register and login, which differ only in the URL.
     */
    private fun auth(url: String, phone: String, password: String, cb: (Result<AuthInfo>) -> Unit) {
        pool.execute {
            runCatching {
                // Phone and password travel in the JSON body, not in the URL.
                val body = JSONObject().apply { put("phone", phone); put("password", password) }.toString()
                // No token is passed, so auth requests carry no Authorization header.
                val (code, raw) = post(url, body, READ_SHORT_MS, null)
                // Unlike chat and publish, the message is errorOf's extract alone, with no "HTTP
                // code" prefix.
                if (code !in 200..299) throw IOException(errorOf(raw))
                val json = JSONObject(raw)
                // The ifBlank lambda throws, so a 2xx response without a token is a failure. owner
                // and phone become "" when they are absent.
                AuthInfo(json.optString("token").ifBlank { throw IOException("Сервер не выдал токен") },
                    json.optString("owner"), json.optString("phone"))
            }.let { cb(it) }
        }
    }

    /** POST /claim — переносит записи владельца fromOwner в аккаунт; колбэк получает число перенесённых. */
    fun claim(base: String, token: String, fromOwner: String, cb: (Int) -> Unit) {
        // claim never reports failure. Exceptions and non-2xx statuses both become 0, so cb cannot
        // tell a failure from zero moved records.
        pool.execute {
            val moved = runCatching {
                val body = JSONObject().put("fromOwner", fromOwner).toString()
                val (code, raw) = post("$base/claim", body, READ_SHORT_MS, token)
                // A 2xx response without "moved" also yields 0.
                if (code !in 200..299) 0 else JSONObject(raw).optInt("moved", 0)
            }.getOrDefault(0)
            // cb is called outside runCatching, so an exception thrown by cb itself is not caught
            // here.
            cb(moved)
        }
    }

    /** POST /publish — публикует готовый HTML и возвращает ссылку на него. */
    fun publish(
        base: String, token: String?, owner: String, html: String, title: String, cb: (Result<String>) -> Unit,
    ) {
        // Runs on the pool. Any failure reaches cb as Result.failure.
        pool.execute {
            runCatching {
                val body = JSONObject().apply {
                    put("owner", owner); put("title", title); put("html", html)
                }.toString()
                // The Authorization header is added only when token is non-null.
                val (code, raw) = post("$base/publish", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val url = JSONObject(raw).optString("url")
                // A 2xx response without a usable URL is treated as a failure.
                if (url.isBlank()) throw IOException("Сервер не вернул ссылку")
                url
            }.let { cb(it) }
        }
    }

    /** POST /conversation/delete — удаляет сохранённый диалог. */
    fun deleteConversation(
        base: String, token: String?, owner: String, id: String, cb: (Result<Boolean>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("id", id) }.toString()
                val (code, raw) = post("$base/conversation/delete", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                // The result is true only when the server's "deleted" count is positive. A missing
                // field gives success(false), not a failure.
                JSONObject(raw).optInt("deleted", 0) > 0
            }.let { cb(it) }
        }
    }

    /**
     * POST /project/save — сохраняет многофайловый проект. id передаётся, только если задан.
     */
    fun projectSave(
        base: String, token: String?, owner: String, id: String?, title: String,
        files: List<ProjectFile>, cb: (Result<AppSaved>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply {
                    put("owner", owner); put("title", title)
                    // The "id" key is left out when id is null or blank.
                    if (!id.isNullOrBlank()) put("id", id)
                    put("files", JSONArray().apply {
                        // Files are sent in list order as path/content pairs.
                        files.forEach { put(JSONObject().apply { put("path", it.path); put("content", it.content) }) }
                    })
                }.toString()
                // Uses the long read timeout. appSave, which stores a single HTML file, uses the
                // short one.
                val (code, raw) = post("$base/project/save", body, READ_LONG_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                val j = JSONObject(raw)
                // A missing "version" defaults to 1. Missing id or url become "".
                AppSaved(j.optString("id"), j.optString("url"), j.optInt("version", 1))
            }.let { cb(it) }
        }
    }

    /** GET /project/get — все файлы проекта, его название и версия. */
    fun projectGet(
        base: String, token: String?, owner: String, id: String,
        cb: (Result<Triple<String, Int, List<ProjectFile>>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                // enc encodes owner and id, so characters such as & or spaces do not break the
                // query string.
                val (code, raw) = get("$base/project/get?owner=${enc(owner)}&id=${enc(id)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                val j = JSONObject(raw)
                // A missing "files" array gives an empty file list.
                val files = j.optJSONArray("files") ?: JSONArray()
                val out = ArrayList<ProjectFile>(files.length())
                for (i in 0 until files.length()) {
                    // getJSONObject throws if an entry is not an object, which fails the whole
                    // call.
                    val f = files.getJSONObject(i)
                    out.add(ProjectFile(f.optString("path"), f.optString("content")))
                }
                // A blank or missing title becomes "Проект".
                val title = j.optString("title").ifBlank { "Проект" }
                // The Triple holds the title, then the version, then the files.
                Triple(title, j.optInt("version", 1), out)
            }.let { cb(it) }
        }
    }

    /** GET /project/list — проекты пользователя. */
    fun projectList(
        base: String, token: String?, owner: String, cb: (Result<List<AppSummary>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/project/list?owner=${enc(owner)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                // A missing "projects" array gives an empty list.
                val arr = JSONObject(raw).optJSONArray("projects") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val j = arr.getJSONObject(i)
                    // Passes six values including the file count. appList passes only five.
                    AppSummary(
                        j.optString("id"), j.optString("title").ifBlank { "Проект" },
                        j.optInt("version", 1), j.optInt("size", 0),
                        j.optLong("updated_at", 0L),
                        j.optInt("files", 0),
                    )
                }
            }.let { cb(it) }
        }
    }

    /**
     * GET /memory — список фактов, которые сервер помнит о владельце.
     */
    fun memoryList(
        base: String, token: String?, owner: String, cb: (Result<List<MemoryFact>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/memory?owner=${enc(owner)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                // A missing "facts" array gives an empty list.
                val arr = JSONObject(raw).optJSONArray("facts") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val j = arr.getJSONObject(i)
                    // Missing id or text become "".
                    MemoryFact(j.optString("id"), j.optString("text"))
                }
            }.let { cb(it) }
        }
    }

    /** POST /memory/delete — удалить один факт по id или все сразу (all). */
    fun memoryForget(
        base: String, token: String?, owner: String, id: String?, all: Boolean = false,
        cb: (Result<Boolean>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply {
                    put("owner", owner)
                    // all takes precedence over id. With all false and id null, "id" is sent as
                    // "".
                    if (all) put("all", true) else put("id", id ?: "")
                }.toString()
                val (code, raw) = post("$base/memory/delete", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                // Success is decided by the status code alone. The response body is not parsed.
                true
            }.let { cb(it) }
        }
    }

    /** POST /task/create — создать задачу; колбэк получает её id. */
    fun taskCreate(
        base: String, token: String?, owner: String, text: String, cb: (Result<String>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("text", text) }.toString()
                val (code, raw) = post("$base/task/create", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                // A 2xx response without "id" gives success with "".
                JSONObject(raw).optString("id")
            }.let { cb(it) }
        }
    }

    /** GET /task/list — все задачи пользователя с результатом. */
    fun taskList(
        base: String, token: String?, owner: String, cb: (Result<List<TaskItem>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/task/list?owner=${enc(owner)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                // A missing "tasks" array gives an empty list.
                val arr = JSONObject(raw).optJSONArray("tasks") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val j = arr.getJSONObject(i)
                    // The creation time is read from "created_at" and defaults to 0.
                    TaskItem(j.optString("id"), j.optString("text"), j.optString("status"),
                        j.optString("result"), j.optLong("created_at", 0L))
                }
            }.let { cb(it) }
        }
    }

    /** POST /task/run — выполнить задачу прямо сейчас; null, если сервер не сообщил о завершении. */
    fun taskRun(
        base: String, token: String?, owner: String, id: String?,
        cb: (Result<TaskItem?>) -> Unit,
    ) {
        // Uses the long read timeout because the task runs within this request.
        pool.execute {
            runCatching {
                // The "id" key is sent only when id is non-blank.
                val body = JSONObject().apply { put("owner", owner); if (!id.isNullOrBlank()) put("id", id) }.toString()
                val (code, raw) = post("$base/task/run", body, READ_LONG_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                val j = JSONObject(raw)
                // A missing or false "done" gives success(null). Otherwise the item has empty text
                // and createdAt 0, because the response does not provide them.
                if (!j.optBoolean("done", false)) null
                else TaskItem(j.optString("id"), "", j.optString("status"), j.optString("result"), 0L)
            }.let { cb(it) }
        }
    }

    /** POST /task/delete — убрать задачу из списка. */
    fun taskDelete(
        base: String, token: String?, owner: String, id: String, cb: (Result<Boolean>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("id", id) }.toString()
                // The response body is discarded.
                val (code, _) = post("$base/task/delete", body, READ_SHORT_MS, token)
                // A non-2xx status gives success(false) instead of a failure, unlike postDelete
                // and appDelete.
                code in 200..299
            }.let { cb(it) }
        }
    }

    /** GET /feed — лента постов; scope и author необязательны. */
    fun feedList(
        base: String, token: String?, owner: String,
        scope: String? = null, author: String? = null,
        cb: (Result<List<Post>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                // scope and author are appended only when non-blank. For example, owner "a b" with
                // scope "all" gives /feed?owner=a+b&scope=all.
                val url = buildString {
                    append("$base/feed?owner=").append(enc(owner))
                    if (!scope.isNullOrBlank()) append("&scope=").append(enc(scope))
                    if (!author.isNullOrBlank()) append("&author=").append(enc(author))
                }
                // Uses the short read timeout, like every call here except chat, projectSave,
                // taskRun and drawImage.
                val (code, raw) = get(url, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                // A missing "posts" array gives an empty list.
                val arr = JSONObject(raw).optJSONArray("posts") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val j = arr.getJSONObject(i)
                    // The time is read from "createdAt", unlike the "created_at" key used for
                    // tasks and projects. Absent counts and flags default to 0 or false.
                    Post(
                        j.optString("id"), j.optString("owner"),
                        j.optString("author").ifBlank { "Автор" },
                        j.optString("text"), j.optString("image"),
                        j.optLong("createdAt", 0L),
                        j.optInt("likes", 0),
                        j.optBoolean("liked", false),
                        j.optBoolean("own", false),
                    )
                }
            }.let { cb(it) }
        }
    }

    /** POST /post/create — новый пост в ленту; колбэк получает его id. */
    fun postCreate(
        base: String, token: String?, owner: String, text: String, image: String,
        cb: (Result<String>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply {
                    put("owner", owner); put("text", text)
                    // The "image" key is sent only when image is non-blank.
                    if (image.isNotBlank()) put("image", image)
                }.toString()
                val (code, raw) = post("$base/post/create", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                JSONObject(raw).optString("id")
            }.let { cb(it) }
        }
    }

    /** POST /post/like — поставить/снять лайк; колбек отдаёт (лайкнул?, всего лайков). */
    fun postLike(
        base: String, token: String?, owner: String, id: String,
        cb: (Result<Pair<Boolean, Int>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("id", id) }.toString()
                val (code, raw) = post("$base/post/like", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val j = JSONObject(raw)
                // The pair is built from the server's response, not from the previous local state.
                // Missing fields give (false, 0).
                j.optBoolean("liked", false) to j.optInt("likes", 0)
            }.let { cb(it) }
        }
    }

    /** POST /post/delete — удалить пост. */
    fun postDelete(
        base: String, token: String?, owner: String, id: String, cb: (Result<Boolean>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("id", id) }.toString()
                val (code, raw) = post("$base/post/delete", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                // The result is true only when the "deleted" count is positive.
                JSONObject(raw).optInt("deleted", 0) > 0
            }.let { cb(it) }
        }
    }

    /** GET /user — публичный профиль автора + подписка/подписчики. */
    fun userGet(
        base: String, token: String?, owner: String, id: String,
        cb: (Result<UserInfo>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/user?owner=${enc(owner)}&id=${enc(id)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val j = JSONObject(raw)
                // A blank name becomes "Автор". Missing numbers default to 0 and missing flags to
                // false.
                UserInfo(
                    j.optString("id"),
                    j.optString("name").ifBlank { "Автор" },
                    j.optString("bio"), j.optString("avatar"),
                    j.optInt("posts", 0), j.optInt("followers", 0),
                    j.optInt("following", 0),
                    j.optBoolean("amFollowing", false),
                    j.optBoolean("isMe", false),
                )
            }.let { cb(it) }
        }
    }

    /** POST /follow — подписаться/отписаться; колбек отдаёт (подписан?, подписчиков). */
    fun followToggle(
        base: String, token: String?, owner: String, id: String,
        cb: (Result<Pair<Boolean, Int>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("id", id) }.toString()
                val (code, raw) = post("$base/follow", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                val j = JSONObject(raw)
                // The result is the server's new state. Missing fields give (false, 0).
                j.optBoolean("following", false) to j.optInt("followers", 0)
            }.let { cb(it) }
        }
    }

    /** GET /profile — имя/описание/аватар с сервера. */
    fun profileGet(
        base: String, token: String?, owner: String, cb: (Result<Profile?>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/profile?owner=${enc(owner)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val j = JSONObject(raw)
                // On success a Profile is always built, never null. Missing fields become "".
                Profile(
                    j.optString("name"), j.optString("bio"), j.optString("avatar"),
                )
            }.let { cb(it) }
        }
    }

    /** POST /profile/save — сохранить профиль на сервере. */
    fun profileSave(
        base: String, token: String?, owner: String, name: String, bio: String, avatar: String,
        cb: (Result<Boolean>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply {
                    // All four fields are always sent, even when they are empty.
                    put("owner", owner); put("name", name); put("bio", bio); put("avatar", avatar)
                }.toString()
                val (code, raw) = post("$base/profile/save", body, READ_SHORT_MS, token)
                // Success depends on the status code alone. The response body is not parsed.
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                true
            }.let { cb(it) }
        }
    }

    /** POST /image — рисует картинку по описанию и возвращает URL изображения. */
    fun drawImage(
        base: String, token: String?, owner: String, description: String, cb: (Result<String>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("description", description) }.toString()
                // Uses DRAW_TIMEOUT_MS because the image is generated within this request.
                val (code, raw) = post("$base/image", body, DRAW_TIMEOUT_MS, token)
                if (code !in 200..299) throw IOException(errorOf(raw))
                // A 2xx response without "url" gives success with "". Unlike publish, this case is
                // not checked.
                JSONObject(raw).optString("url")
            }.let { cb(it) }
        }
    }

    /**
     * POST /app/save — сохраняет один готовый HTML-файл на сервере; id передаётся, только если задан.
     */
    fun appSave(
        base: String, token: String?, owner: String, id: String?, title: String, html: String,
        cb: (Result<AppSaved>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply {
                    put("owner", owner); put("title", title); put("html", html)
                    // The "id" key is left out when id is null or blank.
                    if (!id.isNullOrBlank()) put("id", id)
                }.toString()
                val (code, raw) = post("$base/app/save", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val j = JSONObject(raw)
                // A missing "version" defaults to 1.
                AppSaved(j.optString("id"), j.optString("url"), j.optInt("version", 1))
            }.let { cb(it) }
        }
    }

    /**
     * Sends GET /app/list for the owner's saved apps. A missing "apps" array gives an empty list,
     * and a blank title becomes "Приложение".
     */
    fun appList(base: String, token: String?, owner: String, cb: (Result<List<AppSummary>>) -> Unit) {
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/app/list?owner=${enc(owner)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val arr = JSONObject(raw).optJSONArray("apps") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Passes five values, so the file count keeps AppSummary's own default.
                    AppSummary(o.optString("id"), o.optString("title").ifBlank { "Приложение" },
                        o.optInt("version", 1), o.optInt("size", 0), o.optLong("updated_at", 0L))
                }
            }.let { cb(it) }
        }
    }

    /** Открыть сохранённое приложение целиком вместе с его HTML. */
    fun appGet(base: String, token: String?, owner: String, id: String, cb: (Result<AppFull>) -> Unit) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/app/get?owner=${enc(owner)}&id=${enc(id)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val o = JSONObject(raw)
                // The values are passed in the order id, title, html, version. The version
                // defaults to 1.
                AppFull(o.optString("id"), o.optString("title").ifBlank { "Приложение" },
                    o.optString("html"), o.optInt("version", 1))
            }.let { cb(it) }
        }
    }

    /** POST /app/delete — убрать сохранённое приложение. */
    fun appDelete(base: String, token: String?, owner: String, id: String, cb: (Result<Boolean>) -> Unit) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val body = JSONObject().apply { put("owner", owner); put("id", id) }.toString()
                val (code, raw) = post("$base/app/delete", body, READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                // The result is true only when the "deleted" count is positive.
                JSONObject(raw).optInt("deleted", 0) > 0
            }.let { cb(it) }
        }
    }

    /** POST /save — сохраняет чат владельца на сервере; колбэк получает успех. */
    fun save(
        base: String, token: String?, owner: String, conversationId: String,
        title: String, agent: String, messages: List<Msg>, cb: (Boolean) -> Unit,
    ) {
        // cb receives only a Boolean. Any exception, including a network error, becomes false
        // through getOrDefault.
        pool.execute {
            cb(runCatching {
                val body = JSONObject().apply {
                    put("owner", owner); put("conversationId", conversationId)
                    put("title", title); put("agent", agent)
                    // Only role and content are sent for each message. Images attached to Msg are
                    // not saved.
                    put("messages", JSONArray().apply {
                        // Пустые сообщения не сохраняем.
                        messages.filter { m -> m.text.isNotBlank() }.forEach { m ->
                            put(JSONObject().apply { put("role", m.role); put("content", m.text) })
                        }
                    })
                }.toString()
                // Only the status code decides the result. The response body is read and then
                // ignored.
                post("$base/save", body, READ_SHORT_MS, token).first in 200..299
            }.getOrDefault(false))
        }
    }

    /** GET /load — загружает сохранённый для владельца чат и список его сообщений. */
    fun load(
        base: String, token: String?, owner: String, conversationId: String,
        cb: (Result<List<Msg>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                // The conversation id is sent under the query key "id".
                val (code, raw) = get("$base/load?owner=${enc(owner)}&id=${enc(conversationId)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val arr = JSONObject(raw).optJSONArray("messages") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // A missing role becomes "agent". Only role and text are restored.
                    Msg(o.optString("role", "agent"), o.optString("content"))
                }
            }.let { cb(it) }
        }
    }

    /** GET /history — список диалогов владельца для экрана истории. */
    fun history(
        base: String, token: String?, owner: String, cb: (Result<List<ConvSummary>>) -> Unit,
    ) {
        // Runs on the pool and reports the outcome through cb.
        pool.execute {
            runCatching {
                val (code, raw) = get("$base/history?owner=${enc(owner)}", READ_SHORT_MS, token)
                if (code !in 200..299) throw IOException("HTTP $code ${errorOf(raw)}")
                val arr = JSONObject(raw).optJSONArray("conversations") ?: JSONArray()
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // A blank title becomes "Без названия" and a missing agent becomes
                    // "assistant". A missing count is 0.
                    ConvSummary(
                        o.optString("id"),
                        o.optString("title").ifBlank { "Без названия" },
                        o.optString("agent", "assistant"),
                        o.optInt("count", 0),
                        o.optString("preview"),
                    )
                }
            }.let { cb(it) }
        }
    }

    /**
     * Form encoding: a space becomes "+" and "&" becomes "%26".
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /** Тело ошибки сервера (поле error) или сырой текст коротко. */
    private fun errorOf(raw: String): String =
        runCatching { JSONObject(raw).optString("error") }.getOrNull().orEmpty().ifBlank { raw.take(200) }

    /** POST с JSON-телом; возвращает HTTP-код и тело (успешное или ошибочное). */
    private fun post(url: String, body: String, readTimeoutMs: Int, token: String?): Pair<Int, String> {
        // Used by every call except chatStream. Each request opens a new connection.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_MS
            readTimeout = readTimeoutMs
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // Only a null token leaves out the Authorization header.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            // An IOException thrown while connecting or writing propagates to the caller's
            // runCatching.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // For error statuses getInputStream throws, so the error body is read from
            // errorStream. That stream may be null, and orEmpty then turns it into "".
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The whole body has been read before this return, so the disconnect in finally loses
            // nothing.
            return code to raw
        } finally {
            // Runs on success and on failure alike.
            conn.disconnect()
        }
    }

    /** GET с опциональным Bearer-токеном. */
    private fun get(url: String, readTimeoutMs: Int, token: String?): Pair<Int, String> {
        // Sends no body, so doOutput and Content-Type are not set.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_MS
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            // Reading responseCode sends the request. A connect or read failure throws here.
            val code = conn.responseCode
            // As in post, error bodies come from errorStream, so a non-2xx status returns a code
            // and does not throw.
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return code to raw
        } finally {
            conn.disconnect()
        }
    }
}
