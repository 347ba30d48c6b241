/*
 * Three outcome values: one success and two failure kinds.
 */
package com.telnetro.network.model

enum class NetworkError {
    SUCCESS,
    NETWORD_ERROR,
    FILE_ERROR
}
