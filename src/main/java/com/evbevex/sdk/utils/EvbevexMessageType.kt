/*
 * Lists the five kinds of message that an EvbevexError can be tagged with.
 */
package com.evbevex.sdk.utils

enum class EvbevexMessageType {
    Standard,
    Success,
    Error,
    Info,
    Warning,
}
