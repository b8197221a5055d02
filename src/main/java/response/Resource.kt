/*
 * A sealed result for work that succeeds with data, fails with a cause, or is still loading.
 * Success needs non-null data, while Failure and Loading may carry partial data.
 */
package response

import error.ErrorCode

sealed class Resource<out T> {
    data class Success<out T : Any>(val data: T) : Resource<T>()
    data class Failure<out T>(val reason: Throwable, val data: T? = null, val error: ErrorCode? = null) : Resource<T>()
    data class Loading<out T>(val currentData: T? = null) : Resource<T>()
}
