/*
 * Produces, on invoke, an error message for a failed sync server call from a stored method and API
 * address.
 */
package ai.garrovio.backend.repositories.flow

class FlowsRepositoryClientGetLastFlowVersionOrNullInlinedCallNullableGetOrThrowClosure4 : () -> Any {
    constructor(method: String, apiUri: String) {
        this.method = method
        this.apiUri = apiUri
    }

    private val method: String

    private val apiUri: String

    override fun invoke(): Any = "Error while calling a sync server: " + method + " " + apiUri
}
