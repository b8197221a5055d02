package provider

import java.security.PrivilegedAction

/**
 * Makes the server factory and keeps it in [ServerFactory.instance] for every later init.
 */
class ServerFactoryAction : PrivilegedAction<ServerFactory> {
    /**
     * Stores the new factory as it returns it, replacing any earlier one.
     */
    override fun run(): ServerFactory = ServerFactory().also { ServerFactory.instance = it }
}
