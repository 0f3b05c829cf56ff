/*
 * Lazily produces an error message naming the method and URI of a sync-server call.
 */
package ai.garrovio.backend.common.http

class ClientCallClosure2(private val method: String, private val apiUri: String):()->Any {
    override fun invoke(): Any {
        return "Error while calling a sync server: $method $apiUri"
    }
}
