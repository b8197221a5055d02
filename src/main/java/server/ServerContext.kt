package server

/**
 * Routes every request whose path starts with [path] to [handler].
 */
class ServerContext(
    val protocol: String,
    val path: String,
    val handler: SourceCallback,
    val core: ServerCore,
)
