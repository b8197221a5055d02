package app.download

import com.evbevex.sdk.utils.EvbevexError
import com.evbevex.sdk.utils.EvbevexMessageType

/**
 * How the loader reaches the app: messages, errors and the auth status, plus the playback mode
 * and the base URL of the content service.
 */
interface SdkCallback {
    fun notifyMessage(s: String, type: EvbevexMessageType)

    fun notifyError(e: EvbevexError)

    fun notifyAuth(status: String)

    /**
     * An Int that matches SegmentStatus's constants. PlaybackStateMapper names it.
     */
    fun getPlaybackMode(): Int

    fun getBaseUrl(): String
}
