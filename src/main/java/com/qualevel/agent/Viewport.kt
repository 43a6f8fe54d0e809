/*
 * fit returns the html with a mobile viewport meta tag added when none is present. The tag goes
 * right after the opening <head> tag if there is one. Otherwise it goes in a new head right after
 * <html>, and failing that a new head is prepended to the whole text.
 */
package com.qualevel.agent

/** Gives an app's html the mobile viewport meta when it has none. */
object Viewport {

    private const val META = """<meta name="viewport" content="width=device-width, initial-scale=1">"""
    private val HAS_VIEWPORT = Regex("""<meta[^>]+name\s*=\s*["']?viewport""", RegexOption.IGNORE_CASE)
    private val HEAD = Regex("""<head(\s[^>]*)?>""", RegexOption.IGNORE_CASE)
    private val HTML = Regex("""<html(\s[^>]*)?>""", RegexOption.IGNORE_CASE)

    fun fit(html: String): String {
        if (HAS_VIEWPORT.containsMatchIn(html)) return html
        // range.last + 1 is the index just past the tag's closing '>', so "<head lang=x>" gets the
        // meta straight after it. Only the first match is used.
        HEAD.find(html)?.let { return html.substring(0, it.range.last + 1) + META + html.substring(it.range.last + 1) }
        val head = "<head>$META</head>"
        HTML.find(html)?.let { return html.substring(0, it.range.last + 1) + head + html.substring(it.range.last + 1) }
        return head + html
    }
}
