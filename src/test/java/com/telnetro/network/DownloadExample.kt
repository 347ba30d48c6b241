/*
 * Runs one real download configured by system properties under Robolectric, printing each
 * callback, and blocks until a success, failure or cancel callback marks it ended.
 */
package com.telnetro.network

import android.os.Looper
import com.telnetro.network.interfaces.FileDownload
import com.telnetro.network.model.Cover
import com.telnetro.network.utils.DownloadFileAsyncTask
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * mvn -q test -Dtest=DownloadExample -Durl=URL -Dsave=FULL_PATH -Dcover=IF_EXIT|RENAME
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun download() {
        var ended = false
        val listener = object : FileDownload {
            override fun downloadStart() = println("start")
            // Defaults to RENAME when no cover property is set; any name other than IF_EXIT or
            // RENAME makes valueOf throw.
            override fun cover() = Cover.valueOf(System.getProperty("cover") ?: "RENAME")
            override fun downloadInProgress(writeBytes: Long, totalLength: Long) =
                println("progress $writeBytes/$totalLength")
            override fun downloadSuccess(filePath: String) = println("success $filePath").also { ended = true }
            override fun downloadFail(errorMessage: String) = println("fail $errorMessage").also { ended = true }
            override fun downloadCancel() = println("cancel").also { ended = true }
        }
        DownloadFileAsyncTask(System.getProperty("url"), System.getProperty("save"), listener) {
            URL(it).openConnection() as HttpURLConnection
        }.execute()
        // Robolectric's main looper runs posted work only when idled, so each pass drains it and
        // lets main-thread callbacks fire; without a terminal callback this loop never ends.
        while (!ended) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
