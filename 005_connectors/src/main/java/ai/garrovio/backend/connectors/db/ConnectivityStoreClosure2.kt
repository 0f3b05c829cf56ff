/*
 * Builds a log message giving how many connectors the store holds and how long connecting took;
 * the count is read when the message is invoked, not when it is built.
 */
package ai.garrovio.backend.connectors.db

import kotlin.time.Duration

class ConnectivityStoreClosure2(private val duration: Duration, private val store: ConnectivityStore) : () -> Any {
    override fun invoke(): Any = "Connect to ${store.connectors.size} connectors took: $duration"
}
