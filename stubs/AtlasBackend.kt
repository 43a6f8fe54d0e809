// Stand-in of the Atlas backend (the "Atlas service") for runs and tests: every endpoint ApiClient calls,
// worked for real in memory per owner, and the addresses the app opens (/app/{id}, /project/{id}, /site/{id},
// /img/{id}). StandInModel stands in for the language model behind /chat and /chat/stream.
// Run alone: java -cp <test classpath> stubs.AtlasBackendKt [port]   (default 8090, 0 = any free port)
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refused request: answered with [code] and {"error": message}. */
class Bad(val code: Int, message: String) : Exception(message)

fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in p) put(k, v) }
fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

class AtlasBackend(private val wantedPort: Int = 0, private val verbose: Boolean = false) {

    private class Out(val type: String, val bytes: ByteArray, val code: Int = 200)

    /** A record of one owner; claim moves it by changing [owner]. */
    private abstract class Owned(val id: String, var owner: String)

    private class Conv(id: String, owner: String, val title: String, val agent: String, val messages: JSONArray, val at: Long) :
        Owned(id, owner)
    private class Fact(id: String, owner: String, val text: String) : Owned(id, owner)
    /** Saved work of a [kind]: "app" (one index.html), "project" (several files) or "site" (published html). */
    private class Work(id: String, owner: String, val kind: String, var title: String, var files: List<Pair<String, String>>) :
        Owned(id, owner) { var version = 1; var at = 0L }
    private class Task(id: String, owner: String, val text: String, val at: Long) : Owned(id, owner) {
        var status = "queued"; var result = ""
    }
    private class Post(id: String, owner: String, val text: String, val image: String, val at: Long) : Owned(id, owner) {
        val likes = HashSet<String>()   // owners who liked it
    }

    private val lock = Any()
    private val passwords = HashMap<String, String>()   // phone -> password
    private val tokens = HashMap<String, String>()      // token -> "phone:<phone>"
    private val convs = LinkedHashMap<String, Conv>()
    private val facts = LinkedHashMap<String, Fact>()
    private val works = LinkedHashMap<String, Work>()
    private val tasks = LinkedHashMap<String, Task>()
    private val posts = LinkedHashMap<String, Post>()
    private val follows = LinkedHashSet<Pair<String, String>>()   // follower to followed
    private val profiles = HashMap<String, JSONObject>()   // owner -> {name, bio, avatar}
    private val images = HashMap<String, ByteArray>()
    private val model = StandInModel(this)
    private val pool = Executors.newCachedThreadPool()
    var server: HttpServer? = null
        private set
    private var clock = 0L

    val port: Int get() = server?.address?.port ?: error("not started")
    val base: String get() = "http://127.0.0.1:$port"

    fun start() = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort), 0).apply {
            executor = pool
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        pool.shutdownNow()
    }

    /** Called by StandInModel for "Запомни: …". */
    fun remember(owner: String, text: String) = synchronized(lock) {
        if (facts.values.none { it.owner == owner && it.text == text }) Fact(newId(), owner, text).let { facts[it.id] = it }
    }

    /** Draws a picture for [description]; it is served at /img/{returned id}. */
    fun draw(description: String): String = synchronized(lock) { newId().also { images[it] = Png.of(description) } }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimEnd('/')
        val out = try {
            when (ex.requestMethod) {
                "GET" -> synchronized(lock) { get(path, query(ex.requestURI.rawQuery), host(ex)) }
                "POST" -> {
                    val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
                    val body = runCatching { JSONObject(raw) }.getOrElse { throw Bad(400, "тело не JSON") }
                    if (path == "/chat/stream") return stream(ex, body)
                    json(synchronized(lock) { post(path, body, ex) })
                }
                else -> throw Bad(405, "метод не поддержан")
            }
        } catch (e: Bad) {
            json(obj("error" to e.message), e.code)
        } catch (e: JSONException) {
            json(obj("error" to "неверный JSON: ${e.message}"), 400)
        } catch (e: Exception) {
            json(obj("error" to e.toString()), 500)
        }
        if (verbose) println("atlas: ${ex.requestMethod} ${ex.requestURI} -> ${out.code}")
        ex.responseHeaders.set("Content-Type", out.type)
        ex.sendResponseHeaders(out.code, if (out.bytes.isEmpty()) -1 else out.bytes.size.toLong())
        ex.responseBody.use { it.write(out.bytes) }
    }

    private fun json(j: JSONObject, code: Int = 200) = Out("application/json; charset=utf-8", "$j".toByteArray(), code)
    private fun html(s: String) = Out("text/html; charset=utf-8", s.toByteArray())
    private fun host(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
    private fun query(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun JSONObject.need(key: String) = optString(key).trim().ifEmpty { throw Bad(400, "нет поля «$key»") }
    private fun Map<String, String>.need(key: String) = this[key].orEmpty().trim().ifEmpty { throw Bad(400, "нет «$key»") }
    private fun <T : Owned> Map<String, T>.mine(id: String, owner: String): T =
        this[id]?.takeIf { it.owner == owner } ?: throw Bad(404, "не найдено: $id")
    private fun <T : Owned> MutableMap<String, T>.delete(id: String, owner: String) =
        obj("deleted" to 1).also { remove(mine(id, owner).id) }
    private fun <T : Owned> Map<String, T>.of(owner: String) = values.filter { it.owner == owner }
    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(12)
    /** Milliseconds, never the same twice, so newer records always sort after older ones. */
    private fun now() = maxOf(System.currentTimeMillis(), clock + 1).also { clock = it }

    private fun post(path: String, j: JSONObject, ex: HttpExchange): JSONObject {
        val owner by lazy { j.need("owner") }
        return when (path) {
            "/register", "/login" -> auth(path == "/register", j.need("phone"), j.need("password"))
            "/claim" -> claim(ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "), j.need("fromOwner"))
            "/chat" -> model.answer(j).let { obj("reply" to it.reply, "thoughts" to it.thoughts.joinToString("\n")) }
            "/save" -> {
                val id = j.need("conversationId")
                if (convs[id]?.let { it.owner != owner } == true) throw Bad(403, "чужой диалог")
                val messages = j.optJSONArray("messages") ?: throw Bad(400, "нет поля «messages»")
                val title = j.optString("title").ifBlank { "Новый диалог" }
                convs[id] = Conv(id, owner, title, j.optString("agent").ifBlank { "auto" }, messages, now())
                obj("ok" to true, "id" to id)
            }
            "/conversation/delete" -> convs.delete(j.need("id"), owner)
            "/memory/delete" -> if (!j.optBoolean("all")) facts.delete(j.need("id"), owner)
                else obj("deleted" to facts.of(owner).onEach { facts.remove(it.id) }.size)
            "/app/save" -> save("app", owner, j, listOf("index.html" to j.need("html")), host(ex))
            "/project/save" -> {
                val arr = j.optJSONArray("files")?.takeIf { it.length() > 0 } ?: throw Bad(400, "нет файлов проекта")
                val files = (0 until arr.length()).map { arr.getJSONObject(it).let { f -> f.need("path") to f.optString("content") } }
                save("project", owner, j, files, host(ex))
            }
            "/publish" -> save("site", owner, obj("title" to j.optString("title")), listOf("index.html" to j.need("html")), host(ex))
            "/app/delete" -> works.delete(j.need("id"), owner)   // the app deletes saved projects here too
            "/task/create" -> Task(newId(), owner, j.need("text"), now()).let { tasks[it.id] = it; obj("id" to it.id) }
            "/task/run" -> {
                // The given task, or the oldest queued one; with none queued the answer is {"done": false}.
                val id = j.optString("id").trim()
                val t = if (id.isNotEmpty()) tasks.mine(id, owner)
                    else tasks.of(owner).firstOrNull { it.status == "queued" } ?: return obj("done" to false)
                t.result = model.work(owner, t.text)
                t.status = "done"
                obj("done" to true, "id" to t.id, "status" to t.status, "result" to t.result)
            }
            "/task/delete" -> tasks.delete(j.need("id"), owner)
            "/post/create" -> {
                val (text, image) = j.optString("text").trim() to j.optString("image").trim()
                if (text.isEmpty() && image.isEmpty()) throw Bad(400, "пустой пост")
                Post(newId(), owner, text, image, now()).let { posts[it.id] = it; obj("id" to it.id) }
            }
            "/post/like" -> {
                val p = posts[j.need("id")] ?: throw Bad(404, "нет такого поста")
                val liked = p.likes.add(owner).also { if (!it) p.likes.remove(owner) }
                obj("liked" to liked, "likes" to p.likes.size)
            }
            "/post/delete" -> {
                val p = posts[j.need("id")] ?: throw Bad(404, "нет такого поста")
                if (p.owner != owner) throw Bad(403, "удалить можно только свой пост")
                posts.remove(p.id)
                obj("deleted" to 1)
            }
            "/follow" -> {
                val edge = owner to j.need("id")
                if (edge.first == edge.second) throw Bad(400, "нельзя подписаться на себя")
                val following = follows.add(edge).also { if (!it) follows.remove(edge) }
                obj("following" to following, "followers" to follows.count { it.second == edge.second })
            }
            "/profile/save" -> {
                profiles[owner] = obj("name" to j.need("name"), "bio" to j.optString("bio"), "avatar" to j.optString("avatar"))
                obj("ok" to true)
            }
            "/image" -> obj("url" to "${host(ex)}/img/${draw(j.need("description"))}")
            else -> throw Bad(404, "нет адреса POST $path")
        }
    }

    private fun get(path: String, q: Map<String, String>, host: String): Out {
        val owner by lazy { q.need("owner") }
        fun list(key: String, items: List<JSONObject>) = json(obj(key to JSONArray(items)))
        return when (path) {
            "/history" -> list("conversations", convs.of(owner).sortedByDescending { it.at }.map {
                val last = it.messages.optJSONObject(it.messages.length() - 1)
                obj("id" to it.id, "title" to it.title, "agent" to it.agent, "count" to it.messages.length(),
                    "preview" to last?.optString("content").orEmpty().take(100))
            })
            "/load" -> convs.mine(q.need("id"), owner).let { json(obj("id" to it.id, "messages" to it.messages)) }
            "/memory" -> list("facts", facts.of(owner).map { obj("id" to it.id, "text" to it.text) })
            "/app/list", "/project/list" -> {
                val kind = path.split('/')[1]
                list(kind + "s", works.of(owner).filter { it.kind == kind }.sortedByDescending { it.at }.map {
                    obj("id" to it.id, "title" to it.title, "version" to it.version, "updated_at" to it.at,
                        "files" to if (kind == "app") 0 else it.files.size, "size" to it.files.sumOf { f -> f.second.toByteArray().size })
                })
            }
            "/app/get", "/project/get" -> work(path.split('/')[1], q.need("id"), owner).let {
                json(obj("id" to it.id, "title" to it.title, "version" to it.version, "html" to it.files[0].second,
                    "files" to JSONArray(it.files.map { (p, c) -> obj("path" to p, "content" to c) })))
            }
            "/task/list" -> list("tasks", tasks.of(owner).map {
                obj("id" to it.id, "text" to it.text, "status" to it.status, "result" to it.result, "created_at" to it.at)
            })
            "/feed" -> {
                val author = q["author"].orEmpty()
                val following = q["scope"] == "following"
                list("posts", posts.values.reversed().filter {
                    (author.isEmpty() || it.owner == author) && (!following || (owner to it.owner) in follows)
                }.map {
                    obj("id" to it.id, "owner" to it.owner, "author" to profiles[it.owner]?.optString("name"), "text" to it.text,
                        "image" to it.image, "createdAt" to it.at, "likes" to it.likes.size, "liked" to (owner in it.likes),
                        "own" to (it.owner == owner))
                })
            }
            "/user" -> {
                val id = q.need("id")
                val p = profiles[id]
                if (id != owner && p == null && posts.values.none { it.owner == id } && follows.none { id in it.toList() }) {
                    throw Bad(404, "нет такого пользователя")
                }
                json(obj("id" to id, "name" to p?.optString("name"), "bio" to p?.optString("bio"), "avatar" to p?.optString("avatar"),
                    "posts" to posts.values.count { it.owner == id }, "followers" to follows.count { it.second == id },
                    "following" to follows.count { it.first == id }, "amFollowing" to ((owner to id) in follows),
                    "isMe" to (id == owner)))
            }
            "/profile" -> json(profiles[owner] ?: obj("name" to "", "bio" to "", "avatar" to ""))
            else -> opened(path.removePrefix("/").split('/'))
        }
    }

    /** What the app opens by address: /img/{id}, and /app/{id}, /project/{id}[/file], /site/{id}. */
    private fun opened(parts: List<String>): Out {
        val missing = Bad(404, "не найдено: ${parts.joinToString("/")}")
        if (parts.size == 2 && parts[0] == "img") return Out("image/png", images[parts[1]] ?: throw missing)
        // /app/{id} opens any saved work: the app shares projects under it too.
        val w = works[parts.getOrElse(1) { "" }]?.takeIf { it.kind == parts[0] || parts[0] == "app" } ?: throw missing
        val name = parts.drop(2).joinToString("/")
        if (name.isNotEmpty()) {
            val types = mapOf("html" to "text/html", "css" to "text/css", "js" to "application/javascript")
            val f = w.files.firstOrNull { it.first == name } ?: throw missing
            return Out((types[name.substringAfterLast('.')] ?: "text/plain") + "; charset=utf-8", f.second.toByteArray())
        }
        // The index page, with a <base> so that its other files load from under /project/{id}/.
        val main = w.files.firstOrNull { it.first.substringAfterLast('/') == "index.html" }
            ?: w.files.firstOrNull { it.first.endsWith(".html") }
            ?: return html(w.files.joinToString("") { "<h3>${esc(it.first)}</h3><pre>${esc(it.second)}</pre>" })
        val dir = main.first.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
        val tag = "<base href=\"/${w.kind}/${w.id}/$dir\">"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(main.second)?.range?.last?.plus(1) ?: 0
        return html(main.second.substring(0, head) + tag + main.second.substring(head))
    }

    private fun work(kind: String, id: String, owner: String) =
        works[id]?.takeIf { it.kind == kind && it.owner == owner } ?: throw Bad(404, "не найдено: $id")

    /** Saves new work, or a new version of the work with the given id. */
    private fun save(kind: String, owner: String, j: JSONObject, files: List<Pair<String, String>>, host: String): JSONObject {
        val id = j.optString("id").trim()
        val title = j.optString("title").ifBlank { if (kind == "project") "Проект" else "Приложение" }
        val w = if (id.isEmpty()) Work(newId(), owner, kind, title, files).also { works[it.id] = it }
            else work(kind, id, owner).apply { this.title = title; this.files = files; version++ }
        w.at = now()
        return obj("id" to w.id, "url" to "$host/$kind/${w.id}", "version" to w.version)
    }

    private fun auth(register: Boolean, phone: String, password: String): JSONObject {
        val known = passwords[phone]
        when {
            register && known != null -> throw Bad(409, "этот телефон уже зарегистрирован")
            register -> passwords[phone] = password
            known == null -> throw Bad(404, "нет аккаунта с таким телефоном")
            known != password -> throw Bad(401, "неверный пароль")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = "phone:$phone"
        return obj("token" to token, "owner" to "phone:$phone", "phone" to phone)
    }

    /** Moves what [from] owns to the account of [token]; answers how many records moved. */
    private fun claim(token: String, from: String): JSONObject {
        val to = tokens[token] ?: throw Bad(401, "нужен вход")
        if (from == to) return obj("moved" to 0)
        val moved = listOf(convs, facts, works, tasks, posts).flatMap { it.of(from) }
        moved.forEach { it.owner = to }
        posts.values.forEach { if (it.likes.remove(from)) it.likes.add(to) }
        val edges = follows.map { (a, b) -> (if (a == from) to else a) to (if (b == from) to else b) }
            .filter { it.first != it.second }
        follows.clear()
        follows.addAll(edges)
        profiles.remove(from)?.let { profiles.putIfAbsent(to, it) }
        return obj("moved" to moved.size)
    }

    /** /chat/stream: text/event-stream of `data: {json}` lines, each flushed as it is written. */
    private fun stream(ex: HttpExchange, req: JSONObject) {
        val answer = runCatching { model.answer(req) }
        if (verbose) println("atlas: POST /chat/stream -> 200")
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                fun send(type: String, vararg p: Pair<String, Any?>) {
                    out.write("data: ${obj("type" to type, *p)}\n\n".toByteArray())
                    out.flush()
                    Thread.sleep(25)
                }
                val a = answer.getOrElse { return send("error", "message" to (it.message ?: it.toString())) }
                send("status", "text" to a.status)
                a.thoughts.forEach { send("thought", "text" to it + "\n") }
                if (a.plan.isNotEmpty()) send("plan", "steps" to JSONArray(a.plan))
                a.plan.forEachIndexed { i, s -> send("status", "text" to "Шаг ${i + 1} из ${a.plan.size}: $s") }
                a.image?.let { send("image", "url" to it) }
                a.reminder?.let { send("reminder", "when" to it.first, "what" to it.second) }
                // The reply in about six parts, never cut inside a surrogate pair.
                val size = maxOf(24, a.reply.length / 6 + 1)
                var i = 0
                while (i < a.reply.length) {
                    var end = minOf(a.reply.length, i + size)
                    if (a.reply[end - 1].isHighSurrogate() && end < a.reply.length) end++
                    send("reply", "text" to a.reply.substring(i, end))
                    i = end
                }
                send("done", "model" to StandInModel.NAME)
            }
        } catch (e: IOException) {
            // The client went away before the stream ended.
        }
    }
}

fun main(args: Array<String>) {
    val backend = AtlasBackend(args.firstOrNull()?.toIntOrNull() ?: 8090, verbose = true).start()
    println("Atlas stand-in listening on ${backend.base}")
}
