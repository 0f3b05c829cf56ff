/*
 * Builds, on each call, an error message naming the failed request's method and API URI.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

public class JobRunsRepositoryClientGetLogsInlinedCallGetOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
