/*
 * Bundles a manifest's URL, optional manifest file string, content ID and video type with an HTTP
 * exchange.
 */
package response

import com.evbevex.sdk.EvbevexSDK
import server.HttpExchange

data class ManifestDataResponse(
    val httpExchange: HttpExchange,
    val manifestFile: String?,
    val manifestUrl: String,
    val contentId: String,
    val videoType: EvbevexSDK.EvbevexVideoType,
)
