/*
 * Extracts readable text from an attached file and renders PDF pages as bitmaps. For .docx and
 * .xlsx names, readText unzips every .xml entry into a map keyed by entry path. It then pulls text
 * out with regular expressions rather than an XML parser: paragraph runs for Word, shared strings
 * plus worksheet cells for Excel. Any other name is decoded whole as UTF-8. pdfPages opens the
 * content through a file descriptor and draws each page at double size.
 */
package com.qualevel.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import java.util.Locale
import java.util.zip.ZipInputStream

/** Достаёт текст из вложенного документа (txt, docx, xlsx) и страницы PDF картинками. */
object DocumentReader {

    private val PARAGRAPH_END = Regex("""</w:p>""")
    private val RUN_TEXT = Regex("""<w:t(?:\s[^>]*)?>([^<]*)</w:t>""")
    private val SHARED = Regex("""<si>([\s\S]*?)</si>""")
    private val CELL_TEXT = Regex("""<t(?:\s[^>]*)?>([^<]*)</t>""")
    private val ROW = Regex("""<row[\s>][\s\S]*?</row>""")
    private val CELL = Regex("""<c(\s[^>]*?)?(?:/>|>([\s\S]*?)</c>)""")
    private val VALUE = Regex("""<v>([^<]*)</v>""")

    /** The document's text: plain text files as they are, the paragraphs of a .docx, the cells of an .xlsx. */
    fun readText(context: Context, uri: Uri, name: String): String {
        val lower = name.lowercase(Locale.ROOT)
        // The extension alone picks the path, so any other name is read as UTF-8 text whatever its
        // bytes are. A null stream from the resolver yields an empty string.
        if (!lower.endsWith(".docx") && !lower.endsWith(".xlsx")) {
            return context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        }
        val parts = HashMap<String, String>()
        context.contentResolver.openInputStream(uri)?.use { stream ->
            ZipInputStream(stream).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Only .xml entries are kept. readBytes reads just the current entry, because
                    // ZipInputStream ends each entry's stream at its boundary.
                    if (entry.name.endsWith(".xml")) parts[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
                    entry = zip.nextEntry
                }
            }
        }
        if (lower.endsWith(".docx")) {
            val xml = parts["word/document.xml"].orEmpty()
            // Splitting on </w:p> gives one chunk per paragraph. The runs inside a chunk are
            // joined with no separator, so "Hel" and "lo" become "Hello", and blank paragraphs are
            // dropped.
            return xml.split(PARAGRAPH_END)
                .map { p -> RUN_TEXT.findAll(p).joinToString("") { unescape(it.groupValues[1]) } }
                .filter { it.isNotBlank() }
                .joinToString("\n")
        }
        // Shared strings are indexed by their order in sharedStrings.xml, so a t="s" cell holding
        // <v>2</v> resolves to the third entry. The <t> pieces of one rich-text <si> are joined
        // into a single string.
        val shared = SHARED.findAll(parts["xl/sharedStrings.xml"].orEmpty())
            .map { si -> CELL_TEXT.findAll(si.groupValues[1]).joinToString("") { unescape(it.groupValues[1]) } }
            .toList()
        // Each worksheet becomes one line per non-blank row, with the row's non-blank cell texts
        // separated by tabs. Sheets are taken in the sorted order of their entry names.
        return parts.keys.filter { it.startsWith("xl/worksheets/sheet") }.sorted().flatMap { sheet ->
            ROW.findAll(parts.getValue(sheet)).map { row ->
                CELL.findAll(row.value).mapNotNull { cell ->
                    val attrs = cell.groupValues[1]
                    val body = cell.groupValues[2]
                    val value = VALUE.find(body)?.groupValues?.get(1)
                    when {
                        // An unparsable or out-of-range shared index gives null, and mapNotNull
                        // skips the cell. Inline strings carry their text in <t> inside the cell,
                        // and any other cell gives its raw <v> value.
                        attrs.contains("t=\"s\"") -> value?.toIntOrNull()?.let { shared.getOrNull(it) }
                        attrs.contains("t=\"inlineStr\"") ->
                            CELL_TEXT.findAll(body).joinToString("") { unescape(it.groupValues[1]) }
                        else -> value?.let { unescape(it) }
                    }
                }.filter { it.isNotBlank() }.joinToString("\t")
            }.filter { it.isNotBlank() }.toList()
        }.joinToString("\n")
    }

    /** Each page of the PDF as a bitmap on white, twice its size in points. */
    fun pdfPages(context: Context, uri: Uri): List<Bitmap> {
        // A null descriptor gives an empty list. PdfRenderer takes ownership of the descriptor and
        // closes it when use closes the renderer.
        val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: return emptyList()
        return PdfRenderer(fd).use { renderer ->
            (0 until renderer.pageCount).map { i ->
                renderer.openPage(i).use { page ->
                    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                        // A new bitmap is transparent and render draws only the page content, so
                        // erasing to white first keeps blank areas white.
                        it.eraseColor(Color.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }

    /**
     * &amp; is replaced last so that "&amp;lt;" becomes the literal text "&lt;" rather than "<".
     */
    private fun unescape(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
