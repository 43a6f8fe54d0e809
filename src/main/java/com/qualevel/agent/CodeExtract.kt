package com.qualevel.agent

/**
 * Вырезает из ответа модели html-файл приложения (блок ```html, который просит NUDGE).
 */
object CodeExtract {

    /** code is null when the answer holds no html block; text is the answer without it. */
    data class Split(val code: String?, val text: String)

    private val HTML_BLOCK = Regex("""```html[^\n]*\n([\s\S]*?)```""", RegexOption.IGNORE_CASE)

    fun split(text: String): Split {
        val block = HTML_BLOCK.find(text) ?: return Split(null, text)
        val code = block.groupValues[1].trim()
        if (code.isEmpty()) return Split(null, text)
        return Split(code, text.removeRange(block.range).replace(Regex("""\n{3,}"""), "\n\n").trim())
    }
}
