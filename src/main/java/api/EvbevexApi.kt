/*
 * Declares the Retrofit calls to the content service. Each method takes its URL through @Url, so
 * the base URL set in AppModule plays no part in any request. The token and manifest calls return
 * their body as a String through the scalars converter that AppModule adds. The key and segment
 * calls keep the raw ResponseBody.
 */
package api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The content service's calls. Each takes its full URL; every other argument goes as a header.
 */
interface EvbevexApi {
    /**
     * The X-Api-Key header is filled from the parameter named raUserId.
     */
    @POST
    fun createPartnerToken(
        @Url url: String,
        @Header("X-Api-Key") raUserId: String,
        @Header("Authorization") authBearer: String,
        @Header("X-Mvpd-Id") mvpdId: String,
    ): Call<String>

    /**
     * Same request as createPartnerToken, with one more header, X-Cdn-Url.
     */
    @POST
    fun createPartnerTokenWithCdn(
        @Url url: String,
        @Header("X-Api-Key") raUserId: String,
        @Header("Authorization") authBearer: String,
        @Header("X-Mvpd-Id") mvpdId: String,
        @Header("X-Cdn-Url") cdnUrl: String,
    ): Call<String>

    /**
     * Retrofit leaves out a header whose value is null, so a null mvpdToken sends no X-Mvpd-Token.
     */
    @GET
    fun fetchManifest(
        @Url url: String,
        @Header("X-Api-Key") raUserId: String,
        @Header("X-Mvpd-Token") mvpdToken: String?,
        @Header("X-Content-Id") contentId: String,
        @Header("X-Bitrate") bitrate: String,
    ): Call<String>

    @GET
    fun fetchContentKey(
        @Url url: String,
        @Header("X-Api-Key") raUserId: String,
        @Header("X-Key-Id") keyId: String,
        @Header("X-Bitrate") bitrate: String,
    ): Call<ResponseBody>

    @GET
    fun downloadSegment(
        @Url url: String,
        @Header("X-Api-Key") raUserId: String,
        @Header("X-Mvpd-Token") mvpdToken: String?,
        @Header("X-Content-Id") contentId: String,
        @Header("X-Service-Type") serviceType: String,
        @Header("X-Bitrate") bitrate: String,
    ): Call<ResponseBody>
}
