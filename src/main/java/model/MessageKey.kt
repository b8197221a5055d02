package model

/**
 * Keys of the messages sent to the app; the value is the label printed before the colon.
 */
enum class MessageKey(val value: String) {
    /**
     * A message reads as the label, a colon, a space, then the value, for example "build type:
     * RELEASE".
     */
    BUILD_TYPE("build type"),
    PATH("path"),
    FILE_NAME("file"),
    MANIFEST_SUCCESS("manifest"),
    SEND_ERROR("send error"),
    /**
     * The example counts the "segment: " messages, one per served segment.
     */
    SEGMENT_NAME("segment"),
    SEGMENT_SIZE("size"),
    SERVICE_TIME("service time"),
    WAIT_TIME("wait time"),
    TOTAL_TIME("total time"),
    TOTAL_CHUNKS("chunks"),
    ENCRYPTED_CHUNKS("encrypted chunks"),
    UNENCRYPTED_CHUNKS("unencrypted chunks"),
    ERROR_MESSAGE("error"),
}
