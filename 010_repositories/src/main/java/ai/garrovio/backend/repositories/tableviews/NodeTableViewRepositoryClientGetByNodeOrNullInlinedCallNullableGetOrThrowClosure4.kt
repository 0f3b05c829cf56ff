/*
 * Produces on demand the error message naming the failed call's method and URI.
 */
package ai.garrovio.backend.repositories.tableviews

class NodeTableViewRepositoryClientGetByNodeOrNullInlinedCallNullableGetOrThrowClosure4(private val method: String, private val apiUri: String): Function0<Any> {
    override fun invoke() = "Error while calling a sync server: $method $apiUri"
}
