/*
 * Supplies an error message naming the given method and URI, built only when invoked.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

class JobRunsRepositoryClientCheckNoConcurrentInlinedCallNullableGetOrThrowClosure4(
    private val method: String,
    private val apiUri: String
) : () -> Any {
    override fun invoke(): Any =
        "Error while calling a sync server: $method $apiUri"
}
