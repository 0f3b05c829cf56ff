/*
 * Holds an HTTP method and an API address and, when invoked, builds an error message about a
 * failed sync server call.
 */
package ai.garrovio.backend.repositories.flow

class FlowsRepositoryClientGetOrNullInlinedCallNullableGetOrThrowClosure4 : () -> Any {
    constructor(method: String, apiUri: String) {
        this.method = method
        this.apiUri = apiUri
    }

    private val method: String

    private val apiUri: String

    override fun invoke(): Any = "Error while calling a sync server: " + method + " " + apiUri
}
