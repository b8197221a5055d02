package app.download

import android.net.Uri
import com.evbevex.sdk.EvbevexSDK
import server.HttpExchange
import server.SourceCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EvbevexSourceTask(
    private val videoType: EvbevexSDK.EvbevexVideoType,
    private val loader: SdkLoader,
    private val uri: Uri,
    private val tag: String,
    private val data: ByteArray?
): SourceCallback {
    /**
     * Returns at once; the work runs on a new IO-dispatcher coroutine scope that nothing here
     * holds or cancels.
     */
    override fun onResult(exchange: HttpExchange) {
        CoroutineScope(Dispatchers.IO).launch {
            when (videoType) {
                EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS -> {
                    val url = exchange.uri()
                    // Rebuilds the target address from the configured uri's scheme and authority plus
                    // the requested path, so the request's own host and query string are dropped.
                    val path = "${uri.scheme}://${uri.encodedAuthority}${url.path}"
                    // Extension of the requested file; a segment without a dot is taken whole
                    val path2 = Uri.parse(path).lastPathSegment?.substringAfterLast(".") ?: ""
                    // Only playlist requests go to playVideo; every other HLS file is handed to
                    // UploadManifestJob.
                    if (path2 == "m3u8") {
                        loader.playVideo(
                            exchange,
                            path,
                            tag,
                            EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS
                        )
                    } else {
                        CoroutineScope(Dispatchers.IO).launch {
                            UploadManifestJob(uri, exchange, loader, tag, data).run()
                        }
                    }
                }

                EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_DASH -> {
                    // DASH requests always go to UploadManifestJob; other video types get no
                    // response here.
                    CoroutineScope(Dispatchers.IO).launch {
                        UploadManifestJob(uri, exchange, loader, tag, data).run()
                    }
                }

                else -> {}
            }

        }
    }
}
