/*
 * Fetches the decryption key for one key id and emits it into the owner's state flow, paired with
 * the manifest response that needed it. The key URL is built from baseUrl and keyId, and no
 * request is sent without an active session.
 */
package app.playback

import error.ErrorCode
import kotlinx.coroutines.flow.update
import okhttp3.ResponseBody
import response.ContentKeyResponse
import response.ManifestDataResponse
import response.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class KeyFetch(
    private val owner: DownloadRepository,
    private val baseUrl: String,
    private val keyId: String,
    private val request: ManifestDataResponse
) {
    fun fetch() {
        owner.playbackState.session?.let { playbackSession ->
            val call = owner.api.fetchContentKey(
                url = "$baseUrl/encryption/content/key/$keyId",
                raUserId = playbackSession.apiKey,
                keyId = keyId,
                bitrate = "1080"
            )
            call?.enqueue(KeyFetchCallback(owner, request))
        }
    }

    private class KeyFetchCallback(
        private val owner: DownloadRepository,
        private val request: ManifestDataResponse
    ) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            owner.state.update {
                // Any non-null body counts as success, including an empty one, which yields an
                // empty key array; only a missing body is mapped through owner.mapError.
                response.body()?.let { body ->
                    Resource.Success(ContentKeyResponse(body.bytes(), request))
                } ?: Resource.Failure(Throwable("Error"), null, owner.mapError(response))
            }
        }

        override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
            owner.state.update {
                // Transport errors pass the original throwable through under ErrorCode.KEY.
                Resource.Failure(e, null, ErrorCode.KEY)
            }
        }
    }
}
