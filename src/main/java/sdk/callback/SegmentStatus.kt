package sdk.callback

/**
 * The playback modes, as the partner token's service type sets them.
 */
object SegmentStatus {
    /**
     * 4 is left free for MediaViewModel's unset mode.
     */
    const val HLS_DOWNLOAD_STATUS_VOD = 1
    const val HLS_DOWNLOAD_STATUS_LIVE = 2
    const val HLS_DOWNLOAD_STATUS_EVENT = 3
}
