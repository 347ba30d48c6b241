/*
 * Callbacks the caller implements to follow a download: its start, byte progress, success with a
 * path, failure, cancellation, and the policy for an existing file.
 */
package com.telnetro.network.interfaces

import com.telnetro.network.model.Cover

/**
 * 文件下载的回调，由调用方实现
 */
interface FileDownload {
    fun downloadStart()

    /**
     * 保存路径已有文件时的处理方式
     */
    fun cover(): Cover

    fun downloadInProgress(writeBytes: Long, totalLength: Long)

    fun downloadSuccess(filePath: String)

    fun downloadFail(errorMessage: String)

    fun downloadCancel()
}
