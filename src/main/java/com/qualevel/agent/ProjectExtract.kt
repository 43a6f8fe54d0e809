package com.qualevel.agent

/**
 * Вытаскивает из ответа модели файлы проекта по маркеру «=== FILE: имя ===».
 * Возвращает пусто, если маркеров или найденных файлов меньше двух —
 * тогда ответ идёт чатом как обычно.
 */
object ProjectExtract {
    /**
     * A marker is a whole line with at least two '=' on each side. For example, "=== FILE:
     * src/a.kt ===" yields "src/a.kt". The name cannot contain '='.
     */
    private val MARKER = Regex("""^\s*={2,}\s*FILE:\s*([^=\n]+?)\s*={2,}\s*$""", RegexOption.MULTILINE)
    private val FENCE = Regex("""```[a-zA-Z0-9]*\s*\n([\s\S]*?)```""")

    fun split(text: String): List<ProjectFile> {
        val matches = MARKER.findAll(text).toList()
        if (matches.size < 2) return emptyList()
        val files = ArrayList<ProjectFile>()
        for ((i, m) in matches.withIndex()) {
            val start = m.range.last + 1
            // A body runs to the next marker or to the end of the text.
            val end = matches.getOrNull(i + 1)?.range?.first ?: text.length
            if (start >= end) continue
            var body = text.substring(start.coerceAtMost(text.length), end.coerceAtMost(text.length))
            // Only the first fenced block is kept, and text around it is dropped.
            FENCE.find(body)?.let { body = it.groupValues[1] }   // снять ```блок```
            // "/src/a.kt" becomes "src/a.kt".
            val path = m.groupValues[1].trim().trim('`', '"', '\'').removePrefix("/")
            if (path.isNotBlank() && body.isNotBlank()) files += ProjectFile(path, body.trim())
        }
        // Blank entries are dropped, so the two-file rule is checked again.
        return if (files.size >= 2) files else emptyList()
    }
}
