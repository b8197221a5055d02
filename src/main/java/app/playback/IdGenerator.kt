package app.playback

import java.util.UUID

/**
 * Makes the id sent with each partner token request.
 */
class IdGenerator {
    /**
     * A new random UUID on every call, so no state ties one id to the next.
     */
    fun nextId(): String = UUID.randomUUID().toString()
}
