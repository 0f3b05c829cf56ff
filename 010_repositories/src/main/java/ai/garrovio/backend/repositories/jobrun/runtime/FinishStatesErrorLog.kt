/*
 * Builds an error message naming the method and URI of a failed sync-server call, only when
 * invoked.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

public class FinishStatesErrorLog(private val method: String, private val apiUri: String) : () -> Any? {
    override operator fun invoke(): Any? = "Error while calling a sync server: $method $apiUri"
}
