/*
 * Turns SdkCallback events into calls on listeners. Messages are posted to the main dispatcher
 * through the listener passed to the constructor. Errors and auth status go directly to the
 * holder's current listener on the caller's thread.
 */
package sdk.callback

import app.download.SdkCallback
import com.evbevex.sdk.EvbevexSDKListener
import com.evbevex.sdk.utils.EvbevexError
import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ListenerAdapter(private val holder: SdkInstance, private val listener: EvbevexSDKListener, private val baseUrl: String) : SdkCallback {
    override fun notifyMessage(s: String, type: EvbevexMessageType) {
        CoroutineScope(Dispatchers.Main).launch {
            listener.onSDKMessage(s, type)
        }
    }
    /**
     * Skipped silently while the holder has no listener.
     */
    override fun notifyError(e: EvbevexError) {
        holder.listener?.onSDKError(e)
    }
    override fun notifyAuth(status: String) {
        holder.listener?.onSDKAuth(status)
    }
    override fun getPlaybackMode(): Int {
        return holder.viewModel.mode
    }
    override fun getBaseUrl(): String {
        return baseUrl
    }
}
