package sdk.callback

import response.SessionData

/**
 * The playback state shared by one component: the session init set, the partner the token was
 * made for, that token, and the playback mode (a [SegmentStatus] value, 4 when unset).
 */
class MediaViewModel {
    @Volatile
    var session: SessionData? = null

    @Volatile
    var partnerId: String? = null

    /**
     * Stays empty until a token is set.
     */
    @Volatile
    var sessionToken: String = ""

    /**
     * 4 lies outside SegmentStatus's 1 to 3, so it maps to UNSUPPORTED until a token sets the
     * mode.
     */
    @Volatile
    var mode: Int = 4
}
