/*
 * Adapts AppServiceRemoteAwareProvider to Repository by passing the sentinel and both repositories
 * to the parent unchanged.
 */
package ai.garrovio.backend.repositories.provider

import ai.garrovio.backend.repositories.Repository
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import io.ktor.utils.io.InternalAPI

@OptIn(InternalAPI::class)
abstract class AppRepositoryRemoteAwareProvider <ITEM, Repo: Repository<ITEM>>(
    syncServerSentinel: SyncServerSentinel,
    repoLocal: Repo,
    repoRemote: Repo,
) : AppServiceRemoteAwareProvider <Repo>(
    syncServerSentinel,
    repoLocal,
    repoRemote,
), Repository<ITEM> {
    /**
     * Each method wraps its same-named repository call in suspendServiceCall and returns that
     * result.
     */
    override suspend fun deleteAll()
        = suspendServiceCall { deleteAll() }

    override suspend fun getAll(): List<ITEM>
        = suspendServiceCall { getAll() }
}
