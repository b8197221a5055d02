/*
 * Holds the base and CDN URLs, the API key and the service type of a session.
 */
package response

data class SessionData(
    val baseUrl: String,
    val cdnUrl: String,
    val apiKey: String,
    val serviceType: String,
)
