package app.download

import com.evbevex.sdk.utils.EvbevexMessageType
import response.ManifestDataResponse
import response.Resource
import sdk.callback.PlaybackStateMapper

/**
 * Handles one manifest result: failures are reported as errors, loading is ignored, and success
 * publishes the player state before starting playback.
 */
class ResultHandler(private val result: Resource<ManifestDataResponse>, private val owner: SdkLoader) {
    operator fun invoke() {
        when (result) {
            is Resource.Failure -> owner.reportError(
                result.error,
                EvbevexMessageType.Error
            )

            is Resource.Loading -> Unit
            is Resource.Success -> {
                val data = result.data
                // Requires playbackState to be set by now; the !! throws if it is null. A null
                // callback only skips the state notice.
                owner.callback?.notifyAuth(
                    PlaybackStateMapper.toSdkState(
                        owner.playbackState!!.mode
                    )
                )
                owner.playVideo(
                    data.httpExchange,
                    data.manifestUrl,
                    data.contentId,
                    data.videoType
                )
            }
        }
    }
}
