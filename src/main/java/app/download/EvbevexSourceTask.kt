/*
 * Routes each incoming HTTP exchange for one piece of content by the configured video type, on an
 * IO coroutine. HLS playlist requests go to the loader's playVideo with a rebuilt target address,
 * while other HLS files and every DASH request go to an UploadManifestJob built from the same
 * fields. Other video types get no handling.
 */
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
    private val contentId: String,
    private val contentKey: ByteArray?
): SourceCallback {
    override fun onResult(exchange: HttpExchange) {
        // onResult returns before this work runs, because it is launched in a fresh IO scope that
        // nothing keeps or cancels.
        CoroutineScope(Dispatchers.IO).launch {
            when (videoType) {
                EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS -> {
                    val requestUri = exchange.uri()
                    // Rebuilds the target address from the configured uri's scheme and authority plus
                    // the requested path, so the request's own host and query string are dropped.
                    val targetUrl = "${uri.scheme}://${uri.encodedAuthority}${requestUri.path}"
                    // Extension of the requested file; a segment without a dot is taken whole
                    val extension = Uri.parse(targetUrl).lastPathSegment?.substringAfterLast(".") ?: ""
                    // The match is case-sensitive, so a path ending in ".M3U8" takes the
                    // UploadManifestJob branch.
                    if (extension == "m3u8") {
                        loader.playVideo(
                            exchange,
                            targetUrl,
                            contentId,
                            EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS
                        )
                    } else {
                        CoroutineScope(Dispatchers.IO).launch {
                            UploadManifestJob(uri, exchange, loader, contentId, contentKey).run()
                        }
                    }
                }

                EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_DASH -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        // DASH requests skip the extension check, and the job gets the configured
                        // uri rather than a rebuilt address.
                        UploadManifestJob(uri, exchange, loader, contentId, contentKey).run()
                    }
                }

                else -> {}
            }

        }
    }
}
