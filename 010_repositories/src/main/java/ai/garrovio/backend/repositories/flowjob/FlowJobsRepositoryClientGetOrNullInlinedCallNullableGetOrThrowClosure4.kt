/*
 * Returns an error message for a call to a sync server that names its method and apiUri.
 */
package ai.garrovio.backend.repositories.flowjob

class FlowJobsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override operator fun invoke(): Any {
        return "Error while calling a sync server: $method $apiUri"
    }
}
