/*
 * Produces, on each invocation, an error message naming the method and API URI of a sync server
 * call.
 */
package ai.garrovio.backend.repositories.flow

class FlowsRepositoryClientCopyDataFlowInlinedCallPostOrThrowClosure4(
    private val method: String,
    private val apiUri: String,
) : () -> Any
{
    override operator fun invoke() =
        "Error while calling a sync server: $method $apiUri"
}
