/*
 * Returns, on each call, an error message that names the stored method and URI.
 */
package ai.garrovio.backend.repositories.reports

class ReportsRepositoryClientCreateInlinedCallPostOrThrowClosure4(private val method: String, private val apiUri: String) : () -> Any {
    override fun invoke(): Any {
        return "Error while calling a sync server: $method $apiUri"
    }
}
