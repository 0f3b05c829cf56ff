/*
 * Returns, when invoked, an error message naming the stored method and URI.
 */
package ai.garrovio.backend.repositories.flowjob

class FlowJobsRepositoryClientClosure8(
    private val method: String,
    private val apiUri: String,
) : () -> Any? {
    override fun invoke(): Any? = "Error while calling a sync server: $method $apiUri"
}
