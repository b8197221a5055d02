/*
 * Pairs an optional ErrorCode with a message type, and falls back to ErrorCode.DEFAULT for each
 * exposed value.
 */
package com.evbevex.sdk.utils

import error.ErrorCode

data class EvbevexError(
    private val error: ErrorCode?,
    val type: EvbevexMessageType,
) {
    val code: String = error?.code() ?: ErrorCode.DEFAULT.code()
    /**
     * The detail message comes first, then the plain message, then the default's message.
     */
    val message: String = error?.detailMessage() ?: error?.message() ?: ErrorCode.DEFAULT.message()
    val retry: Boolean = error?.retryable() ?: ErrorCode.DEFAULT.retryable()
}
