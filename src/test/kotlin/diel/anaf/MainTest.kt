/*
 * End-to-end tests that start a Python stub server on a free local port, then launch the program's
 * main class in a child JVM whose working directory is a fresh temp folder. Each test writes
 * cui.txt (and sometimes campuri.txt) into that folder and passes the stub's URL as a system
 * property. It then checks the exit code and the files the program wrote. The stub starts once
 * before all tests and is destroyed after them.
 */
package diel.anaf

import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate

// Runs the program as its user does, in a child JVM, against stubs/anaf_stub.py.
class MainTest {
    companion object {
        /**
         * Opening and closing a socket on port 0 yields a free port number, which is then handed
         * to the stub.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val api = "http://127.0.0.1:$port/api/PlatitorTvaRest/v9/tva"
        private lateinit var stub: Process

        @BeforeAll @JvmStatic
        fun startStub() {
            stub = ProcessBuilder("python3", "stubs/anaf_stub.py", "$port").inheritIO().start()
            // Tries a TCP connect up to 100 times, 100 ms apart (about ten seconds), before giving
            // up.
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
                Thread.sleep(100)
            }
            throw IllegalStateException("stub did not start")
        }

        @AfterAll @JvmStatic
        fun stopStub() = stub.destroy()
    }

    @TempDir
    lateinit var dir: File

    /**
     * A null cui leaves cui.txt unwritten, which the errors test uses for the missing-file case;
     * child output goes to log.txt and the exit code is returned.
     */
    private fun run(cui: String?, url: String = api): Int {
        cui?.let { File(dir, "cui.txt").writeText(it) }
        val java = System.getProperty("java.home") + "/bin/java"
        // Reuses this JVM's java binary and class path so the child runs the same compiled
        // classes.
        return ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Danaf.api=$url", "diel.anaf.MainKt")
            .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "log.txt")).start().waitFor()
    }

    private fun out() = File(dir, "out.txt").readText()

    @Test
    fun lookup() {
        // The stub does not find 999, so only two lines come out. The undated 1590082 is expected
        // with today's date.
        assertEquals(0, run("14399840 2024-01-15\n1590082\n999\n"))
        val lines = out().lines()
        assertEquals(2, lines.size)
        assertTrue(lines[0].startsWith("14399840#2024-01-15#EXEMPLU COMERT SRL#"), lines[0])
        assertEquals("1590082#${LocalDate.now()}#TEST SERVICII SA#MUN. BUCURESTI, SECTOR 1, BD. MARE NR.2#J40/200/1991#0211234567#false", lines[1])
        assertTrue(File(dir, "raw_fields.txt").readText().contains("\"inregistrare_scop_Tva/perioade_TVA/0/data_inceput_ScpTVA\": \"2001-05-01\""))
        assertTrue(File(dir, "raw_http.txt").readText().contains("\"notFound\": [999]"))
    }

    @Test
    fun campuri() {
        // Blank lines and surrounding spaces are expected to be skipped, and the unknown field
        // 'nimic' yields an inline marker.
        File(dir, "campuri.txt").writeText("\n  date_generale/denumire  \n\ndate_generale/cui\nnimic\n")
        assertEquals(0, run("1590082"))
        assertEquals("TEST SERVICII SA#1590082#!! camp inexistent 'nimic' !!", out())
    }

    @Test
    fun errors() {
        fun assertError(message: String, cui: String?, url: String = api) {
            assertEquals(1, run(cui, url))
            assertEquals("ERR#$message", out())
        }
        assertError("fisierul 'cui.txt' nu a fost gasit", null)
        assertError("CUI 'abc' nu e un numar", "abc")
        assertError("eroare la citire 'cui.txt', linia '1 2024-01-15 x' e invalida", "1 2024-01-15 x")
        assertError("nici un CUI nu a fost gasit", "999")
        assertError("eroare API, vezi consola", "1590082", "http://127.0.0.1:$port/nu-exista")
    }

    @Test
    fun flatten() {
        val json = JsonParser.parseString("""{"a":{"b":[1,2]},"c":null}""")
        // Keys join nested names with '/', array indices become path segments, and JSON null
        // becomes "null". A bare primitive gets the empty key.
        assertEquals(mapOf("a/b/0" to "1", "a/b/1" to "2", "c" to "null"), flattenJsonObject(json))
        assertEquals(mapOf("" to "x"), flattenJsonObject(JsonPrimitive("x")))
    }
}
