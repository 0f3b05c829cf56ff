/*
 * Produces, only when invoked, an error message naming the method and address of a failed sync
 * server call.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

class JobRunsRepositoryClientGetJobRunDataDestinationInlinedCallNullableGetOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): String {
        return "Error while calling a sync server: $method $apiUri"
    }
}
