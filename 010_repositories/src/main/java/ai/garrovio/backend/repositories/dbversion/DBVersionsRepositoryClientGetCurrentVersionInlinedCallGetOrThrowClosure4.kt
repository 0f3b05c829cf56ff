/*
 * Builds an error message naming the method and URI only when invoked, not when constructed.
 */
package ai.garrovio.backend.repositories.dbversion

class DBVersionsRepositoryClientGetCurrentVersionInlinedCallGetOrThrowClosure4(
    private val method: String,
    private val apiUri: String,
) : () -> Any {
    /**
     * Returns a String, though its declared type is Any.
     */
    override operator fun invoke(): Any = "Error while calling a sync server: $method $apiUri"
}
