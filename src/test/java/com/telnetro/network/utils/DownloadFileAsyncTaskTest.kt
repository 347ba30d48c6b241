/*
 * Drives DownloadFileAsyncTask against a local MockWebServer under Robolectric, with Recorder
 * capturing callbacks and each test checking events, progress and the bytes on disk. A successful
 * download uses two queued responses. When a cache file named by md5Encode of the URL exists, the
 * second request carries a Range header that starts at the cache file's length.
 */
package com.telnetro.network.utils

import android.os.AsyncTask
import android.os.Looper
import com.telnetro.network.interfaces.FileDownload
import com.telnetro.network.model.Cover
import okhttp3.mockwebserver.*
import okio.Buffer
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadFileAsyncTaskTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * With fail-fast set, a request that finds nothing queued gets an error response at once
     * instead of waiting, so an extra request shows up as a failure.
     */
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }
    private val body = ByteArray(1_000_000) { (it * 7).toByte() }
    private val url = server.url("/f.bin").toString()
    /**
     * Lazy because TemporaryFolder.getRoot throws until the rule has created the folder, which
     * happens after construction.
     */
    private val save by lazy { File(folder.root, "a.bin") }
    private val connections = mutableListOf<HttpURLConnection>()

    private class Recorder(private val cover: Cover = Cover.RENAME) : FileDownload {
        val events = mutableListOf<String>()
        val progress = mutableListOf<Pair<Long, Long>>()
        override fun downloadStart() { events += "start" }
        override fun cover() = cover
        override fun downloadInProgress(writeBytes: Long, totalLength: Long) { progress += writeBytes to totalLength }
        override fun downloadSuccess(filePath: String) { events += "success $filePath" }
        override fun downloadFail(errorMessage: String) { events += "fail $errorMessage" }
        override fun downloadCancel() { events += "cancel" }
    }

    @After
    fun shutdown() = server.shutdown()

    private fun reply(bytes: ByteArray, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(Buffer().write(bytes)))

    /**
     * onProgress runs on every pass once any progress exists, and never with a null listener;
     * contentLength becomes the reported total when the response has no length.
     */
    private fun download(
        listener: Recorder?, path: File = save, from: String = url,
        contentLength: Long = 50 * 1024 * 1024, onProgress: (DownloadFileAsyncTask) -> Unit = {}
    ) {
        val task = DownloadFileAsyncTask(from, path.path, listener, contentLength) {
            (URL(it).openConnection() as HttpURLConnection).also { connections += it }
        }
        task.execute()
        // AsyncTask becomes FINISHED only after its completion step runs on the main thread, so
        // the looper must be idled here or the loop never exits.
        while (task.status != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle()
            if (listener?.progress?.isNotEmpty() == true) onProgress(task)
            Thread.sleep(5)
        }
    }

    @Test
    fun downloadsToSavePath() {
        reply(body)
        reply(body)
        val recorder = Recorder()
        download(recorder)
        assertEquals(listOf("start", "success ${save.absolutePath}"), recorder.events)
        // Each update becomes an integer percent, e.g. 250000 * 100 / 1000000 = 25; matching the
        // distinct sorted list requires strictly rising percents, so there is at most one report
        // per percent.
        val percents = recorder.progress.map { it.first * 100 / it.second }
        assertEquals(percents.distinct().sorted(), percents)
        assertEquals(1_000_000L to 1_000_000L, recorder.progress.last())
        assertArrayEquals(body, save.readBytes())
        assertEquals(listOf("a.bin"), folder.root.list()!!.toList())
    }

    @Test
    fun resumesFromCacheFile() {
        // Cache file named by the URL's md5, next to the save path, holding the first 3000 bytes.
        File(folder.root, md5Encode(url)).writeBytes(body.copyOf(3000))
        reply(body.copyOf(500), 206)
        reply(body.copyOfRange(3000, body.size), 206)
        val recorder = Recorder()
        download(recorder)
        server.takeRequest()
        assertEquals("bytes=3000-", server.takeRequest().getHeader("Range"))
        // Progress counts the 3000 cached bytes as already written.
        assertTrue(recorder.progress.first().first > 3000)
        assertEquals(1_000_000L to 1_000_000L, recorder.progress.last())
        assertArrayEquals(body, save.readBytes())

        // A 200 to the ranged request is the whole file and replaces the cache.
        File(folder.root, md5Encode(url)).writeBytes(ByteArray(3000))
        reply(body.copyOf(500), 206)
        reply(body)
        val full = Recorder()
        download(full)
        assertEquals(1_000_000L to 1_000_000L, full.progress.last())
        // a.bin exists from the first part and RENAME applies, so the result lands in a(1).bin.
        assertArrayEquals(body, File(folder.root, "a(1).bin").readBytes())
    }

    @Test
    fun existingFileIsKeptOrRenamedOrReplaced() {
        save.writeText("old")
        val keep = Recorder(Cover.IF_EXIT)
        download(keep)
        assertEquals(listOf("start", "success ${save.absolutePath}"), keep.events)
        // IF_EXIT reports success on the existing path without sending any request.
        assertEquals(0, server.requestCount)

        // Three downloads of two requests each; the two RENAME runs produce a(1).bin and then
        // a(2).bin and leave the old a.bin alone.
        repeat(6) { reply(body) }
        download(Recorder())
        val second = Recorder()
        download(second)
        val renamed = File(folder.root, "a(2).bin")
        assertEquals("success ${renamed.absolutePath}", second.events.last())
        assertArrayEquals(body, File(folder.root, "a(1).bin").readBytes())
        assertArrayEquals(body, renamed.readBytes())
        assertEquals("old", save.readText())

        // With no listener, the existing a.bin ends up overwritten with the body.
        download(null)
        assertArrayEquals(body, save.readBytes())
    }

    @Test
    fun unknownLengthUsesGivenTotal() {
        // Chunked bodies carry no Content-Length, so the given 2,000,000 stays the total while
        // only 1,000,000 bytes arrive.
        repeat(2) { server.enqueue(MockResponse().setChunkedBody(Buffer().write(body), 100_000)) }
        val recorder = Recorder()
        download(recorder, contentLength = 2_000_000)
        assertEquals(setOf(2_000_000L), recorder.progress.map { it.second }.toSet())
        assertEquals(1_000_000L, recorder.progress.last().first)
    }

    @Test
    fun failuresReachDownloadFail() {
        reply(body, 404)
        val missing = Recorder()
        download(missing)
        assertEquals(listOf("start", "fail 网络异常"), missing.events)

        // Binding port 0 picks a free port that is closed again at once, so connecting to it is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        val refused = Recorder()
        download(refused, from = "http://127.0.0.1:$port/f.bin")
        assertEquals(listOf("start", "fail 网络连接失败"), refused.events)

        val noDot = Recorder()
        download(noDot, File(folder.root, "noDot"))
        assertTrue(noDot.events.last().startsWith("fail "))
        // The save path without a dot fails before any request, so the single request counted is
        // the 404.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun stopTaskCancels() {
        reply(body)
        // Throttled to 10,000 bytes per 100 ms, the 1,000,000-byte body needs about 10 s, which
        // leaves time for stopTask to land mid-transfer.
        server.enqueue(MockResponse().setBody(Buffer().write(body)).throttleBody(10_000, 100, TimeUnit.MILLISECONDS))
        val recorder = Recorder()
        download(recorder) { it.stopTask() }
        assertEquals(listOf("start", "cancel"), recorder.events)
        assertFalse(save.exists())
        // Reading the last connection's stream fails, so cancelling also shut that connection.
        assertTrue(runCatching { connections.last().inputStream.read() }.isFailure)
    }
}
