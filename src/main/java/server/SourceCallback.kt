package server

/**
 * Handles the requests the local server routes to a context. It may answer later, from any thread,
 * through the exchange it is handed.
 */
interface SourceCallback {
    /**
     * Closing the exchange's responseBody ends it and frees the connection for its next request.
     */
    fun onResult(httpExchange: HttpExchange)
}
