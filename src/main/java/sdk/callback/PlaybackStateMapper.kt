package sdk.callback

/**
 * Names the playback mode for the app's onSDKAuth.
 */
object PlaybackStateMapper {
    /**
     * Any other value, including the unset 4, gives UNSUPPORTED.
     */
    fun toSdkState(mode: Int): String = when (mode) {
        SegmentStatus.HLS_DOWNLOAD_STATUS_VOD -> "VOD"
        SegmentStatus.HLS_DOWNLOAD_STATUS_LIVE -> "LIVE"
        SegmentStatus.HLS_DOWNLOAD_STATUS_EVENT -> "EVENT"
        else -> "UNSUPPORTED"
    }
}
