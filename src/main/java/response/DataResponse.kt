/*
 * A module-internal Gson model for a JSON body whose single "data" field holds a string.
 */
package response

import com.google.gson.annotations.SerializedName

internal data class DataResponse(
    @SerializedName("data")
    val data: String
)
