/*
 * Yields an error message naming the stored method and URI; "PUT" with "api" ends it with "PUT
 * api".
 */
package ai.garrovio.backend.repositories.flow

class FlowsRepositoryClientCreateInlinedCallPostOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): Any {
        return "Error while calling a sync server: ${method} ${apiUri}"
    }
}
