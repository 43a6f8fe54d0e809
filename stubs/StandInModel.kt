// The language model behind /chat and /chat/stream can't be had here, so this plain stand-in answers from
// the request itself: it takes up the last user message and `length` sets how long the answer is.
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** What the stand-in made of one request: /chat sends reply and thoughts, the stream all of it. */
class Answer(
    val reply: String,
    val thoughts: List<String>,
    val status: String,
    val plan: List<String> = emptyList(),
    val image: String? = null,                    // a relative /img/{id} url
    val reminder: Pair<String, String>? = null,   // when (local yyyy-MM-ddTHH:mm:ss) to what
)

class StandInModel(private val store: AtlasBackend) {

    companion object {
        const val NAME = "atlas-stand-in"
        private val I = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        private val REMEMBER = Regex("""^\s*запомни(?:\s*,\s*что|\s*:|\s*,)?\s+(.+)""", I)
        private val DRAW = Regex("""^\s*нарисуй(?:\s*[:,-])?(?:\s+(.*))?$""", I)
        private val REMIND = Regex("""^\s*напомни(?:\s+мне)?(?=\s|[:,]|$)""", I)
        private val BUILD = Regex("""сделай|создай|построй|приложени|игр[уаые]|сайт|страниц|калькулятор|таймер|добавь|измени""", I)
        private val PROJECT = Regex("""проект|нескольк\S* файл|из файлов""", I)
        private val FILE = Regex("""[\w./-]+\.(?:html|css|js|json|md|txt|kt|py)(?!\w)""")
        private val MARKER = Regex("""^\s*={2,}\s*FILE:\s*([^=\n]+?)\s*={2,}""", RegexOption.MULTILINE)
        private val STEPS = Regex("""\s*(?:[,;\n]|\s+и\s+|\s+потом\s+|\s+затем\s+)\s*""")
        private val WORD = Regex("""[\p{L}\d]{4,}""")
        private val LEAD = Regex("""^\s*(?:сделай|создай|построй)?\s*(?:мне\s+)?(?:приложение|игру|сайт|проект)?\s*[:—-]?\s*""", I)
        private val IN = Regex("""через\s+(\d+)?\s*(сек|мин|час)\S*""", I)
        private val AT = Regex("""(?:^|\s)в\s+(\d{1,2})(?:[:.](\d{2}))?(?:\s+(утра|дня|вечера))?""", I)
        private val DAY = Regex("""послезавтра|завтра|сегодня""", I)
        private const val CSS = "body{font-family:sans-serif;margin:0;padding:24px;background:#f4f6fb}button{padding:10px}"
        private const val JS = "let n = 0;\ndocument.getElementById('go').onclick = () => {\n" +
            "  document.getElementById('count').textContent = ++n;\n};"
    }

    /** One chat request: {messages: [{role, content, image?}], mode, target, length, owner?}. */
    fun answer(req: JSONObject): Answer {
        val arr = req.optJSONArray("messages")?.takeIf { it.length() > 0 } ?: throw Bad(400, "нет сообщений")
        val users = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optString("role") == "user" }
        val last = users.lastOrNull() ?: throw Bad(400, "нет сообщения пользователя")
        // MainActivity's NUDGE asks again for the code of the request before it.
        val nudged = last.optString("content").startsWith("Ты не приложил код")
        val picture = last.has("image") || last.has("images")
        val text = (if (nudged) users.getOrNull(users.size - 2) else last)?.optString("content").orEmpty().trim()
            .ifEmpty { if (picture) "что на картинке" else throw Bad(400, "пустое сообщение") }
        val context = users.dropLast(1).joinToString("\n") { it.optString("content") }
        val owner = req.optString("owner").ifBlank { "guest" }
        val (mode, target, length) = listOf("mode" to "chat", "target" to "chat", "length" to "normal")
            .map { (key, default) -> req.optString(key).ifBlank { default } }
        val n = when (length) { "short" -> 1; "long" -> 6; else -> 3 }
        val think = listOf("Читаю запрос: «${text.take(80)}».", "Режим «$mode», цель «$target», длина «$length».")
        fun done(kind: String, reply: String, status: String = "Думаю…", plan: List<String> = emptyList(),
                 image: String? = null, reminder: Pair<String, String>? = null) =
            Answer((if (picture) "Вижу картинку. " else "") + reply, think + "Решаю: $kind.", status, plan, image, reminder)

        if (mode == "spec") return done("пишу ТЗ без кода", spec(text, n), "Пишу ТЗ…")
        REMEMBER.find(text)?.let {
            val fact = it.groupValues[1].trim().trimEnd('.')
            store.remember(owner, fact)
            return done("запоминаю", "Запомнил: $fact.")
        }
        DRAW.find(text)?.let {
            val what = it.groupValues[1].trim().ifEmpty { "картинка" }
            val url = "/img/" + store.draw(what)
            return done("рисую", "Нарисовал: $what.\n\n![]($url)", "Рисую…", image = url)
        }
        if (REMIND.containsMatchIn(text)) {
            val (at, what) = remind(text, LocalDateTime.now().withNano(0))
            if (at == null) return done("не понял время", "Когда напомнить «$what»? Например, «в 18:30» или «через 5 минут».")
            val human = at.format(DateTimeFormatter.ofPattern("d MMMM в HH:mm", Locale("ru")))
            val iso = at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))   // as LocalDateTime.parse reads it
            return done("ставлю напоминание", "Напомню $human: $what.", "Ставлю напоминание…", reminder = iso to what)
        }
        // Files named in the request, then those of a project MainActivity sends back as context.
        val named = FILE.findAll(text).map { it.value }.toList()
        val names = (named + MARKER.findAll(context).map { it.groupValues[1] }).distinct()
        val build = nudged || BUILD.containsMatchIn(text)
        if (named.size >= 2 || build && (names.size >= 2 || PROJECT.containsMatchIn(text))) {
            return done("собираю проект из нескольких файлов", project(text, names), "Собираю проект…")
        }
        if (build || target == "site") {
            val title = titleOf(text, if (target == "site") "Сайт" else "Приложение")
            val html = page(title, text, "<style>$CSS</style>", "<script>\n$JS\n</script>")
            return done("делаю приложение одним файлом", "Готово: «$title».\n\n```html\n$html\n```", "Собираю приложение…")
        }
        val steps = STEPS.split(text).map { it.trim() }.filter { it.isNotEmpty() }
        if (steps.size >= 2 && steps.all { ' ' in it }) {
            val lines = steps.mapIndexed { i, s ->
                "${i + 1}. ${s.replaceFirstChar { it.uppercase() }} — готово" + if (n > 1) ": ${keys(s).last()}." else "."
            }
            return done("делаю по шагам", "План «$text»:\n" + lines.joinToString("\n"), "Составляю план…", plan = steps)
        }
        val angles = listOf("главное здесь", "с чего начать", "что проверить", "частая ошибка", "пример", "что дальше")
        val words = keys(text)
        val lines = (0 until n).map { "${it + 1}. ${angles[it].replaceFirstChar(Char::uppercase)} — «${words[it % words.size]}»." }
        return done("отвечаю", "Ты спрашиваешь: «${text.take(200)}».\n" + lines.joinToString("\n"))
    }

    /** What a background task yields: the answer to its text. */
    fun work(owner: String, text: String) =
        answer(obj("owner" to owner, "messages" to JSONArray().put(obj("role" to "user", "content" to text)))).reply

    private fun keys(text: String) = WORD.findAll(text.lowercase()).map { it.value }.toList().distinct().ifEmpty { listOf(text) }

    private fun titleOf(text: String, fallback: String) = text.replace(LEAD, "").lines().first()
        .trim(' ', ',', '.', '!').take(60).ifBlank { fallback }.replaceFirstChar { it.uppercase() }

    private fun spec(text: String, n: Int): String {
        val t = "«${titleOf(text, "Приложение")}»"
        val parts = listOf("Цель: ${text.trimEnd('.')}", "Для кого: для тех, кому нужно $t на телефоне",
            "Экраны: главный экран $t, настройки, справка", "Данные: всё введённое в $t хранится на устройстве",
            "Действия: добавить, изменить, удалить, найти", "Проверка: каждое действие проверяется на телефоне")
        val shown = parts.take(if (n == 1) 3 else if (n == 3) 5 else 6)
        return "Техническое задание: $t\n\n" + shown.mapIndexed { i, s -> "${i + 1}. $s." }.joinToString("\n")
    }

    /** Two or more `=== FILE: name ===` parts with one fenced block each, as ProjectExtract reads them. */
    private fun project(text: String, names: List<String>): String {
        val title = titleOf(text.replace(FILE, ""), "Проект")
        val list = names.takeIf { it.size >= 2 } ?: listOf("index.html", "style.css", "app.js")
        val css = list.firstOrNull { it.endsWith(".css") }?.let { "<link rel=\"stylesheet\" href=\"$it\">" }
        val js = list.firstOrNull { it.endsWith(".js") }?.let { "<script src=\"$it\"></script>" }
        val files = list.map {
            it to when (it.substringAfterLast('.')) {
                "html" -> page(title, text, css ?: "<style>$CSS</style>", js ?: "<script>\n$JS\n</script>")
                "css" -> CSS.replace("}", "}\n").trim()
                "js" -> JS
                else -> "$title: $it"
            }
        }
        val parts = files.map { (p, c) -> "=== FILE: $p ===\n```${p.substringAfterLast('.')}\n$c\n```" }
        return "Проект «$title», файлов: ${files.size}.\n\n" + parts.joinToString("\n\n")
    }

    private fun page(title: String, about: String, style: String, script: String) = """<!DOCTYPE html>
<html lang="ru">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(title)}</title>
$style
</head>
<body>
<h1>${esc(title)}</h1>
<p>${esc(about)}</p>
<button id="go">Нажми</button> <b id="count">0</b>
$script
</body>
</html>"""

    /** The time in "Напомни …" ("в 18:30", "завтра в 9 утра", "через 5 минут") and what to remind of. */
    private fun remind(text: String, now: LocalDateTime): Pair<LocalDateTime?, String> {
        var rest = text.replace(REMIND, "")
        var at: LocalDateTime? = null
        val soon = IN.find(rest)
        val clock = AT.find(rest)
        if (soon != null) {
            val k = soon.groupValues[1].toLongOrNull() ?: 1
            at = when (soon.groupValues[2].lowercase()) {
                "час" -> now.plusHours(k)
                "сек" -> now.plusSeconds(k)
                else -> now.plusMinutes(k)
            }
            rest = rest.removeRange(soon.range)
        } else if (clock != null) {
            val pm = clock.groupValues[3].lowercase() in setOf("дня", "вечера")
            val h = clock.groupValues[1].toInt().let { if (pm && it < 12) it + 12 else it }
            val m = clock.groupValues[2].toIntOrNull() ?: 0
            val day = DAY.find(rest)?.value?.lowercase()
            if (h < 24 && m < 60) {
                at = now.toLocalDate().plusDays(if (day == "завтра") 1 else if (day == "послезавтра") 2 else 0).atTime(h, m)
                if (day == null && !at.isAfter(now)) at = at.plusDays(1)
            }
            rest = rest.removeRange(clock.range)
        }
        val what = rest.replace(DAY, " ").replace(Regex("""\s+"""), " ").trim(' ', ',', ':', '.', '—', '-')
            .replace(Regex("""^(?:о том,? что|что|про|о)\s+"""), "")
        return at to what.ifBlank { "напоминание" }
    }
}

/** A small PNG of one solid colour taken from a description. */
object Png {
    private val COLOURS = mapOf("красн" to 0xE53935, "оранж" to 0xFB8C00, "желт" to 0xFDD835, "зелен" to 0x43A047,
        "голуб" to 0x4FC3F7, "син" to 0x1E88E5, "фиолет" to 0x8E24AA, "розов" to 0xF06292, "черн" to 0x212121,
        "бел" to 0xFAFAFA)

    /** The first colour word of the description gives the colour; without one its hash does. */
    fun colourOf(description: String): Int {
        val d = description.lowercase().replace('ё', 'е')
        return COLOURS.entries.filter { it.key in d }.minByOrNull { d.indexOf(it.key) }?.value
            ?: (0x303030 or (d.hashCode() and 0xCFCFCF))
    }

    fun of(description: String, side: Int = 64): ByteArray {
        val rgb = colourOf(description)
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, side, side, IntArray(side * side) { rgb }, 0, side)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
