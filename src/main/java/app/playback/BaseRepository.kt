package app.playback

import api.EvbevexApi
import error.ErrorCode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import response.Resource
import retrofit2.Response
import sdk.callback.MediaViewModel

/**
 * What the repositories share: the API, the playback state, and the latest result of their calls,
 * which starts at Loading and which the loader collects through [flow].
 */
abstract class BaseRepository<T>(val api: EvbevexApi, val playbackState: MediaViewModel) {
    /**
     * Starts at Loading so every collector receives a value. A StateFlow drops a value equal to
     * its current one, so a repeated equal result is not collected again.
     */
    val state = MutableStateFlow<Resource<T>>(Resource.Loading())

    val flow: Flow<Resource<T>> = state.asStateFlow()

    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    /** The error code for a response that brought no usable body. */
    fun mapError(response: Response<*>): ErrorCode = when (response.code()) {
        // 401 and 403 both mean UNAUTHORIZED. Any other status outside 404 and 5xx, including 2xx,
        // falls to DEFAULT.
        401, 403 -> ErrorCode.UNAUTHORIZED
        404 -> ErrorCode.NOT_FOUND
        in 500..599 -> ErrorCode.SERVER_ERROR
        else -> ErrorCode.DEFAULT
    }
}
