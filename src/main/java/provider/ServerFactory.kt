package provider

import server.LocalServer
import java.net.InetSocketAddress

/**
 * Makes the SDK's local servers. One factory serves every init; see [ServerFactoryAction].
 */
class ServerFactory {
    /** Returns a new server bound to [address]; a busy port throws IOException. */
    fun createServer(address: InetSocketAddress): LocalServer = LocalServer(address)

    companion object {
        // instance is volatile so a thread reading it sees the factory that ServerFactoryAction
        // stored.
        val lock = Any()

        @Volatile
        var instance: ServerFactory? = null
    }
}
