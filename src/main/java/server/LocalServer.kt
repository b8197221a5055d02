package server

import java.net.InetSocketAddress

/**
 * The SDK's local HTTP server, bound to its address on creation; [start] begins serving.
 */
class LocalServer(address: InetSocketAddress) {
    /**
     * Binding happens here, so a busy port throws before start.
     */
    val core = ServerCore(address)

    fun start() {
        core.start()
    }
}
