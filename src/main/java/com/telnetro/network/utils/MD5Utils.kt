package com.telnetro.network.utils

import java.security.MessageDigest

/**
 * 文本的 md5，32 位小写十六进制
 */
fun md5Encode(text: String): String =
    MessageDigest.getInstance("MD5").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }
