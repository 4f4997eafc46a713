/*
 * Exercises DownloadUtils against the test server's file routes and a throwaway local HTTP server.
 * lessonDownload runs the CRC-checked lesson download on a coroutine and gathers its callbacks
 * into an Outcome. The batch test calls downloadFiles directly. The rules pinned here: a file is
 * kept only when its checksum header matches; a 404 or a mismatch lands in the failed list with no
 * file on disk; an unreachable host ends with one IOException and no completion; downloadFiles
 * stops at its first failure.
 */
package app.download

import com.melledor.hippo.testing.TestServer
import com.melledor.hippo.testing.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransferTest {

    private val base = TestServer.server.url() + "files/"
    /**
     * Every read yields a new directory named by nanoTime, so each test copies it once into a
     * local val and keeps using that one directory.
     */
    private val dir get() = File(RuntimeEnvironment.getApplication().cacheDir, "t" + System.nanoTime())

    /**
     * Filled by callbacks on the download's thread and read by the test after waitUntil; finished
     * stays null when the completion callback never runs.
     */
    private class Outcome {
        var finished: Pair<List<String>, List<String>>? = null
        val failures = mutableListOf<Exception>()
        val crcMismatches = mutableListOf<String>()
        val progress = mutableListOf<Int>()
    }

    /** Downloads [urls] as the lesson page does (the CRC-checked way) and waits until it ends or fails. */
    private fun lessonDownload(dir: File, urls: List<String>): Outcome {
        val out = Outcome()
        // GlobalScope keeps the download off the test thread while waitUntil pumps the main
        // looper. The callbacks, in order: one ignored, then progress, completion with (ok,
        // failed), error, and CRC mismatch.
        GlobalScope.launch {
            DownloadUtils.downloadLessonResource(dir.path, urls, {}, { out.progress.add(it) },
                { ok, failed -> out.finished = ok to failed }, { out.failures.add(it) }, { out.crcMismatches.add(it) })
        }
        // Waits on either outcome, because an unreachable host reports only through failures and
        // never sets finished.
        waitUntil { out.finished != null || out.failures.isNotEmpty() }
        return out
    }

    @Test
    fun lessonFilesAreSavedWhenTheirCrcMatchesTheServers() {
        val urls = listOf(base + "lesson/101/cover.png", base + "lesson/101/hippo_call.mp4")
        val dir = dir
        val out = lessonDownload(dir, urls)
        assertEquals(urls to listOf<String>(), out.finished)
        // The image counts 1 unit and the video 5, for 6 in total; after the image, 1 of 6 gives
        // 16 once truncated, and after the video the total reaches 100.
        assertEquals(listOf(16, 100), out.progress) // the video weighs five files
        // Each file is saved under the last segment of its URL, with the same bytes as a fresh
        // fetch.
        urls.forEach { assertArrayEquals(URL(it).readBytes(), File(dir, it.substringAfterLast("/")).readBytes()) }
    }

    @Test
    fun aCorruptedOrMissingFileIsDroppedAndAnUnreachableHostEndsTheDownload() {
        // a host whose checksum header does not match what it sends
        val corrupt = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        corrupt.createContext("/") { ex ->
            ex.responseHeaders.set("x-oss-hash-crc64ecma", "12345")
            ex.sendResponseHeaders(200, 4)
            ex.responseBody.use { it.write(byteArrayOf(1, 2, 3, 4)) }
        }
        corrupt.start()
        val bad = "http://127.0.0.1:${corrupt.address.port}/bad.png"
        val good = base + "lesson/101/m_hello.png"
        val dir = dir
        var out = lessonDownload(dir, listOf(bad, good))
        // The good URL still completes after the bad one fails, so one failure does not stop the
        // rest of the list.
        assertEquals(listOf(good) to listOf(bad), out.finished)
        assertEquals(listOf(bad), out.crcMismatches)
        // A mismatched file leaves nothing in the directory.
        assertFalse(File(dir, "bad.png").exists())
        // a file the server does not have fails: its error page is not saved
        val missing = base + "lesson/101/none.png"
        out = lessonDownload(dir, listOf(missing))
        assertEquals(listOf<String>() to listOf(missing), out.finished)
        assertFalse(File(dir, "none.png").exists())

        // stop(0) closes at once, so the next connection to that port fails.
        corrupt.stop(0)
        out = lessonDownload(dir, listOf(bad, good))
        // The connection failure arrives once through the error callback, and the download never
        // reports completion, even for the good URL.
        assertTrue(out.failures.single() is IOException)
        assertNull(out.finished)
    }

    @Test
    fun aBatchStopsAtTheFirstMissingFileAndReportsTheError() = runBlocking {
        val dir = dir
        var error: Exception? = null
        var complete = false
        // p1 exists, the middle file is a 404, and p2 is queued after it.
        DownloadUtils.downloadFiles(dir.path, listOf(base + "book/401/p1.mp3", base + "book/401/none.mp3", base + "book/401/p2.mp3"),
            completeBlock = { complete = true }, errorBlock = { error = it })
        // The error message carries the HTTP status of the failed file.
        assertEquals("Unexpected response: 404", error!!.message)
        assertFalse(complete)
        // Only p1.mp3 is on disk: neither the 404 body nor p2 was saved.
        assertEquals(listOf("p1.mp3"), dir.list()!!.toList())
    }
}
