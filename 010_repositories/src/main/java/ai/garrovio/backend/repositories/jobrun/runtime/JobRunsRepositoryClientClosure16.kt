/*
 * Builds an error message naming the HTTP method and API URI of a failed sync-server call when
 * invoked.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

class JobRunsRepositoryClientClosure16(private val method: String, private val apiUri: String) :
    () -> Any {

    override fun invoke(): Any {
        val text = "Error while calling a sync server: $method $apiUri"
        return text
    }
}
