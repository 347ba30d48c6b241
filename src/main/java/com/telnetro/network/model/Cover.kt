package com.telnetro.network.model

enum class Cover {
    /**
     * 文件已存在时不覆盖，直接返回
     */
    IF_EXIT,

    /**
     * 文件已存在时另存为 name(1).type
     */
    RENAME
}
