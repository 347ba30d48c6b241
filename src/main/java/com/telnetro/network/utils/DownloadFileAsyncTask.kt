package com.telnetro.network.utils

import android.os.AsyncTask
import com.telnetro.network.interfaces.FileDownload
import com.telnetro.network.model.Cover
import com.telnetro.network.model.NetworkError
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.UnknownHostException

/**
 * Downloads fileUrl to saveFilePath on an AsyncTask background thread, resuming into a cache file
 * when the server honours Range requests, and reports start, progress, success, failure and
 * cancellation to fileDownload on the main thread; contentLength is only the fallback total used
 * when the server sends no length.
 */
class DownloadFileAsyncTask(
    private val fileUrl: String,
    /**
     * 保存文件的完整路径
     */
    private val saveFilePath: String,
    private val fileDownload: FileDownload?,
    private val contentLength: Long = 50 * 1024 * 1024,
    private val getConnection: (String) -> HttpURLConnection
) : AsyncTask<Void, DownloadFileAsyncTask.Progress, DownloadFileAsyncTask.CheckUpdateResult>() {

    /**
     * Keeps the leading separator: for "/data/app.apk" this gives "/app.apk", while fileDir below
     * gives "/data".
     */
    private var fileName: String = saveFilePath.substring(saveFilePath.lastIndexOf(File.separator))
    private val fileDir =
        saveFilePath.substring(0, saveFilePath.lastIndexOf(File.separator))
    /**
     * Assigned in doInBackground before any SUCCESS result is returned, so onPostExecute reads it
     * only on success.
     */
    private lateinit var mFile: File
    private var tag: Any? = null


    fun tag(tag: Any): DownloadFileAsyncTask {
        this.tag = tag
        return this
    }

    fun getTag(): Any? {
        return tag
    }

    /**
     * cancel(true) interrupts the worker; the download loop also checks isCancelled once per 4 KiB
     * chunk.
     */
    fun stopTask() {
        if (AsyncTask.Status.RUNNING == this.status) {
            this.cancel(true)
        }
    }

    data class Progress(val writeBytes: Long, val totalLength: Long)

    data class CheckUpdateResult(var resultCode: NetworkError, var errorMessage: String)

    override fun onPreExecute() {
        super.onPreExecute()
        fileDownload?.downloadStart()
    }

    /**
     * Opens two connections: a 500-byte Range probe to test resume support, then the real transfer
     * into a cache file named by the MD5 of the URL. That name stays the same across attempts, so
     * a later run can append to a partial download.
     */
    override fun doInBackground(vararg params: Void?): CheckUpdateResult {
        var randomCacheFile: RandomAccessFile? = null
        var urlConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        return try {
            // A file name without a dot makes substring throw; the generic catch turns this into
            // FILE_ERROR carrying the exception message.
            val name = fileName.substring(0, fileName.lastIndexOf("."))
            val type = fileName.substring(fileName.lastIndexOf(".") + 1)
            mFile = File(saveFilePath)
            //设置为文件存在时不覆盖，并且文件已存在则直接返回
            if (fileDownload?.cover() == Cover.IF_EXIT) {
                if (mFile.exists()) {
                    return CheckUpdateResult(NetworkError.SUCCESS, "")
                }
            }
            //缓存文件以下载地址的md5命名
            val cacheFile = File(fileDir, md5Encode(fileUrl))
            if (!cacheFile.exists()) {
                cacheFile.createNewFile()
            }
            if (!cacheFile.exists()) {
                throw Exception("文件创建失败，请重试")
            }
            randomCacheFile = RandomAccessFile(cacheFile, "rw")
            urlConnection = getConnection(fileUrl)
            urlConnection.setRequestProperty("Range", "bytes=0-499")
            urlConnection.connect()
            if (isCancelled) {
                throw Exception("取消下载文件")
            }
            if (urlConnection.responseCode != HttpURLConnection.HTTP_OK
                && urlConnection.responseCode != HttpURLConnection.HTTP_PARTIAL
            ) {
                throw Exception("网络异常")
            }
            // Exactly 500 bytes back means the server honoured the Range header, so the partial
            // cache can be continued; any other length starts from offset 0 without truncating the
            // cache first.
            val continuing = urlConnection.contentLength == 500
            urlConnection.disconnect()
            var memoryProgress = 0
            urlConnection = getConnection(fileUrl)
            var readLength = 0L
            //断点续传
            if (continuing) {
                // readLength starts at the cached byte count so progress includes bytes from
                // earlier attempts.
                readLength = randomCacheFile.length()
                randomCacheFile.seek(randomCacheFile.length())
                urlConnection.setRequestProperty("Range", "bytes=${randomCacheFile.length()}-")
            }
            urlConnection.connect()
            if (isCancelled) {
                throw Exception("取消下载文件")
            }
            if (urlConnection.responseCode != HttpURLConnection.HTTP_OK
                && urlConnection.responseCode != HttpURLConnection.HTTP_PARTIAL
            ) {
                throw Exception("网络异常")
            }
            // A 200 reply is the whole file, so it replaces whatever is cached.
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                randomCacheFile.setLength(0)
                readLength = 0
            }
            inputStream = urlConnection.inputStream
            // -1 means the server sent no length, so the constructor's estimate is used. Otherwise
            // the remaining length is added to the cached length, e.g. 1,000 cached plus 4,000
            // sent gives 5,000.
            val fileLength = if (urlConnection.contentLength == -1) {
                contentLength
            } else {
                urlConnection.contentLength + randomCacheFile.length()
            }
            val buf = ByteArray(1024 * 4)
            var length = inputStream.read(buf)
            while (length != -1) {
                if (isCancelled) {
                    throw Exception("取消下载文件")
                }
                randomCacheFile.write(buf, 0, length)
                readLength += length
                // E.g. 2,500 of 5,000 bytes gives 50.
                val curProgress =
                    ((readLength.toFloat() / fileLength.toFloat()) * 100).toInt()
                // Publishes only when the whole percentage rises, which caps updates at about one
                // per percent.
                if (curProgress > memoryProgress) {
                    memoryProgress = curProgress
                    publishProgress(Progress(readLength, fileLength))
                }
                length = inputStream.read(buf)
            }
            // RENAME tries name(1).type, name(2).type and so on in fileDir until it finds a path
            // that does not exist yet.
            if (fileDownload?.cover() == Cover.RENAME) {
                var count = 1
                while (mFile.exists()) {
                    fileName = "$name(${count++}).$type"
                    mFile = File(fileDir, fileName)
                }
            }
            mFile.createNewFile()
            // Moves the finished cache file into place, which also removes the resume cache under
            // its MD5 name.
            cacheFile.renameTo(mFile)
            CheckUpdateResult(NetworkError.SUCCESS, "")
        } catch (e: UnknownHostException) {
            CheckUpdateResult(
                NetworkError.NETWORD_ERROR,
                "网络连接失败"
            )
        } catch (e: ConnectException) {
            CheckUpdateResult(
                NetworkError.NETWORD_ERROR,
                "网络连接失败"
            )
        } catch (e: IOException) {
            CheckUpdateResult(
                NetworkError.FILE_ERROR,
                "文件下载失败"
            )
        } catch (e: Exception) {
            // Messages thrown above, such as the cancellation or the non-200/206 response message,
            // reach downloadFail unchanged.
            val resultMsg = e.message ?: "文件下载失败"
            CheckUpdateResult(
                NetworkError.FILE_ERROR,
                resultMsg
            )
        } finally {
            // Runs on every path, including the early IF_EXIT return, where all three are still
            // null.
            randomCacheFile?.close()
            inputStream?.close()
            urlConnection?.disconnect()
        }
    }

    override fun onPostExecute(result: CheckUpdateResult) {
        super.onPostExecute(result)
        if (result.resultCode == NetworkError.SUCCESS) {
            fileDownload?.downloadSuccess(mFile.absolutePath)
        } else {
            fileDownload?.downloadFail(result.errorMessage)
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled task reports
     * only downloadCancel.
     */
    override fun onCancelled() {
        super.onCancelled()
        fileDownload?.downloadCancel()
    }

    override fun onProgressUpdate(vararg values: Progress) {
        super.onProgressUpdate(*values)
        // Each publishProgress call above passes exactly one Progress.
        val value = values[0]
        fileDownload?.downloadInProgress(value.writeBytes, value.totalLength)
    }
}
