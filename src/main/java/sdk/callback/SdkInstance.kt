package sdk.callback

import app.download.SdkLoader
import com.evbevex.sdk.EvbevexSDKListener

/**
 * What one init set up: the loader, the playback state and the app's listener.
 */
class SdkInstance {
    /**
     * Reading this before init has set it throws UninitializedPropertyAccessException.
     */
    lateinit var loader: SdkLoader

    lateinit var viewModel: MediaViewModel

    /**
     * Volatile, so threads that call back see the latest listener set.
     */
    @Volatile
    var listener: EvbevexSDKListener? = null
}
