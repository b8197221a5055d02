/*
 * Lists the SDK's errors, each with a fixed code string, a short message, a retryable flag and an
 * optional detail. Only SERVER_INIT_FAILED and UNSUPPORTED_STATUS set that detail. The constructor
 * fields are private, so callers read them through the four accessor functions.
 */
package error

/**
 * Every error the SDK reports. The code is what EvbevexError carries to the app; the detail, when
 * present, is shown instead of the short message.
 */
enum class ErrorCode(
    private val code: String,
    private val message: String,
    private val retryable: Boolean,
    private val detail: String? = null,
) {
    DEFAULT("EVB-000", "Unknown error", false),
    TOKEN("EVB-101", "Partner token request failed", true),
    CONTENT("EVB-102", "Manifest request failed", true),
    KEY("EVB-103", "Content key request failed", true),
    SEGMENT("EVB-104", "Segment request failed", true),
    /**
     * These three are what BaseRepository.mapError returns for status 401 or 403, for 404, and for
     * 500 to 599; any other failing status maps to DEFAULT.
     */
    UNAUTHORIZED("EVB-201", "Not authorized by the content service", false),
    NOT_FOUND("EVB-202", "Not found on the content service", false),
    SERVER_ERROR("EVB-203", "Content service error", true),
    /**
     * EvbevexSDKTest expects this code when port 9765 is already held at init.
     */
    SERVER_INIT_FAILED("EVB-301", "Local server failed to start", false, "The local proxy could not listen on port 9765"),
    MANIFEST_ERROR("EVB-302", "Manifest processing failed", false),
    MANIFEST_REQUEST_FAILED("EVB-303", "Manifest handling failed", true),
    CONTENT_KEY_REQUEST_FAILED("EVB-304", "Content key handling failed", true),
    SEGMENT_REQUEST_FAILED("EVB-305", "Segment handling failed", true),
    MISSING_KEY("EVB-306", "No content key for the segment", false),
    SEGMENT_PROCESSING_FAILED("EVB-307", "Segment could not be decrypted", true),
    UNSUPPORTED_STATUS("EVB-308", "Unsupported service type", false, "The service type names no known playback mode");

    fun code(): String = code

    fun message(): String = message

    fun detailMessage(): String? = detail

    fun retryable(): Boolean = retryable
}
