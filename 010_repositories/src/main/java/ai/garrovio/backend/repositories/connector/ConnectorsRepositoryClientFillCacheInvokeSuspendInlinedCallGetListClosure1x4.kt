/*
 * Builds, only when invoked, an error message naming the method and URI of a sync-server call.
 */
package ai.garrovio.backend.repositories.connector

class ConnectorsRepositoryClientFillCacheInvokeSuspendInlinedCallGetListClosure1x4(private val method: String, private val apiUri: String) : () -> Any
{
    override fun invoke() = "Error while calling a sync server: ${method} ${apiUri}"
}
