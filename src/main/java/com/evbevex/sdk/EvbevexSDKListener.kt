package com.evbevex.sdk

import com.evbevex.sdk.utils.EvbevexError
import com.evbevex.sdk.utils.EvbevexMessageType

/**
 * Callbacks from EvbevexSDK. onSDKInitSuccess fires even after a server start error has been
 * reported.
 */
interface EvbevexSDKListener {
    fun onSDKInitSuccess()

    fun onSDKAuth(encryption: String)

    fun onSDKInitError(error: Throwable)

    fun onSDKMessage(message: String, messageType: EvbevexMessageType)

    fun onSDKError(error: EvbevexError)
}
