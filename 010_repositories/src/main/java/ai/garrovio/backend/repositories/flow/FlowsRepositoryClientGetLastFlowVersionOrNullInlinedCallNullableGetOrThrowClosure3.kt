/*
 * Builds a deferred log message naming an HTTP method, an API address and an elapsed duration,
 * evaluated only when invoked.
 */
package ai.garrovio.backend.repositories.flow

import kotlin.time.Duration

class FlowsRepositoryClientGetLastFlowVersionOrNullInlinedCallNullableGetOrThrowClosure3 : () -> Any {
    constructor(duration: Duration, method: String, apiUri: String) {
        this.duration = duration
        this.method = method
        this.apiUri = apiUri
    }

    private val duration: Duration

    private val method: String

    private val apiUri: String

    /**
     * For example, GET, /flows and a two-second duration give "GET /flows during: 2s".
     */
    override fun invoke(): Any = method + " " + apiUri + " during: " + duration.toString()
}
