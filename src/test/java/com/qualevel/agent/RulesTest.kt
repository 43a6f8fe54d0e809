/*
 * Unit checks for the text helpers and prefs. CodeExtract and ProjectExtract pull code out of
 * answer text, Viewport fits a page for the screen, and DocumentReader reads the text of docx and
 * xlsx files. The zip helpers write small files into the cache dir and return file URIs for the
 * readers.
 */
package com.qualevel.agent

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {

    companion object {
        /** A zip named [name] in the cache dir holding [parts] (path to xml). */
        fun zipFile(context: Context, name: String, vararg parts: Pair<String, String>): Uri {
            // Writes each part as one zip entry, with the xml as bytes; the file is overwritten if
            // the name exists.
            val file = File(context.cacheDir, name)
            ZipOutputStream(file.outputStream()).use { zip ->
                parts.forEach { (path, xml) -> zip.putNextEntry(ZipEntry(path)); zip.write(xml.toByteArray()) }
            }
            return Uri.fromFile(file)
        }

        /**
         * Two runs, one with an entity and one keeping its space, then a second paragraph and an
         * empty one. The expected text is "Один & два\nТри", so the empty paragraph adds no line.
         */
        fun docx(context: Context, name: String) = zipFile(context, name, "word/document.xml" to
            "<w:document><w:body><w:p><w:r><w:t>Один &amp; </w:t></w:r><w:r><w:t xml:space=\"preserve\">два</w:t></w:r></w:p>" +
            "<w:p><w:r><w:t>Три</w:t></w:r></w:p><w:p></w:p></w:body></w:document>")
    }

    @Test
    fun answerCodeIsCutOutAndFitted() {
        // The fence's info "HTML lang" is accepted; the text keeps what came before and after,
        // joined by a single blank line.
        val split = CodeExtract.split("Готово.\n\n```HTML lang\n<html><body>x</body></html>\n```\n\n\nЖми.")
        assertEquals("<html><body>x</body></html>", split.code)
        assertEquals("Готово.\n\nЖми.", split.text)
        // A fence that follows text on the same line, tagged js, gives no code.
        assertNull(CodeExtract.split("Текст ```js\nx\n```").code)
        // A fenced block with only blank content gives no code.
        assertNull(CodeExtract.split("```html\n  \n```").code)

        val meta = """<meta name="viewport" content="width=device-width, initial-scale=1">"""
        val own = "<head><meta name='viewport' content='x'></head>"
        // A page that already has a viewport meta is returned unchanged.
        assertEquals(own, Viewport.fit(own))
        // The meta goes right after the head opening tag, and the tag's attributes are kept.
        assertEquals("<html><head lang=\"ru\">$meta<title>", Viewport.fit("<html><head lang=\"ru\"><title>"))
        // Without a head, one holding the meta is added before body.
        assertEquals("<html><head>$meta</head><body>", Viewport.fit("<html><body>"))
        // With neither html nor head, a head is put first.
        assertEquals("<head>$meta</head><p>", Viewport.fit("<p>"))
    }

    @Test
    fun projectNeedsTwoFilesWithBodies() {
        // Markers with three or two equals signs both count; a leading slash is dropped, fences
        // are stripped, and the line after the closing fence is left out of index.html.
        val two = ProjectExtract.split("Проект.\n=== FILE: /index.html ===\n```html\n<p>\n```\nпояснение\n== FILE: a.js ==\nlet a\n")
        assertEquals(listOf(ProjectFile("index.html", "<p>"), ProjectFile("a.js", "let a")), two)
        // A single file gives an empty list.
        assertEquals(emptyList<ProjectFile>(), ProjectExtract.split("=== FILE: a.js ===\nlet a"))
        // Two markers where the second file's body is blank also give an empty list.
        assertEquals(emptyList<ProjectFile>(), ProjectExtract.split("=== FILE: a.js ===\nlet a\n=== FILE: b.js ===\n```\n \n```"))
    }

    @Test
    fun ownerIsTheDeviceThenThePhone() {
        val device = prefs.owner
        assertTrue(device.startsWith("device:"))
        assertEquals(device, Prefs(app).owner)
        // A phone alone does not log in; only the token does, and the owner becomes "phone:" plus
        // the number.
        prefs.setPhone("89001234567")
        assertEquals(false, prefs.isLoggedIn)
        prefs.setToken("t")
        assertEquals("phone:89001234567", prefs.owner)
        assertTrue(prefs.isLoggedIn)
        prefs.clearAccount()
        assertEquals(device, prefs.owner)
        assertEquals(false, prefs.isLoggedIn)
    }

    @Test
    fun documentsGiveTheirText() {
        // The "a.DOCX" name still reads as docx, so the extension is matched without case.
        assertEquals("Один & два\nТри", DocumentReader.readText(app, docx(app, "a.docx"), "a.DOCX"))
        val xlsx = zipFile(app, "b.xlsx",
            "xl/sharedStrings.xml" to "<sst><si><t>Имя</t></si><si><r><t>Цена</t></r><r><t> &lt;руб&gt;</t></r></si></sst>",
            "xl/worksheets/sheet1.xml" to "<sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>" +
                "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>Чай</t></is></c><c r=\"B2\"><v>12.5</v></c><c r=\"C2\"/></row></sheetData>")
        // Shared strings 0 and 1 are looked up, and rich runs are joined with entities decoded.
        // The inline string and the plain number 12.5 are used as they are, and the empty C2 adds
        // nothing. Cells are joined by tabs and rows by newlines.
        assertEquals("Имя\tЦена <руб>\nЧай\t12.5", DocumentReader.readText(app, xlsx, "b.xlsx"))
    }
}
