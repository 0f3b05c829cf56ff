/*
 * Gives an id-keyed repository interface on top of a provider that holds a local and a remote
 * repository of the same Repo type. The constructor passes the sync sentinel and both repositories
 * unchanged to the parent. Every IdRepository method wraps the call of the same name, with the
 * same arguments, in suspendServiceCall and returns what that block returns.
 */
package ai.garrovio.backend.repositories.provider

import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.backend.repositories.Repository
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import io.ktor.utils.io.InternalAPI
import ai.garrovio.types.api.Info
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions

@OptIn(InternalAPI::class)
abstract class AppIdRepositoryRemoteAwareProvider  <ID : Any, ITEM : Info<ID>, Repo: IdRepository<ID, ITEM>>(
    syncServerSentinel: SyncServerSentinel,
    repoLocal: Repo,
    repoRemote: Repo,
) : AppRepositoryRemoteAwareProvider <ITEM, Repo>(
    syncServerSentinel,
    repoLocal,
    repoRemote,
), IdRepository<ID, ITEM> {

    override suspend fun deleteAll()
        = suspendServiceCall { deleteAll() }

    override suspend fun getAll(): List<ITEM>
        = suspendServiceCall { getAll() }
    /**
     * getOrNull and get differ only in the method named inside the block, so what happens for an
     * unknown id is decided by the repository that runs it.
     */
    override suspend fun getOrNull(id: ID): ITEM?
        = suspendServiceCall { getOrNull(id) }
    override suspend fun get(id: ID): ITEM
        = suspendServiceCall { get(id) }
    override suspend fun delete(id: ID)
        = suspendServiceCall { delete(id) }
    /**
     * Permission reads and updates go through the same wrapper as data calls.
     */
    override suspend fun getUiPermissionsOrNull(id: ID): UiPermissions?
        = suspendServiceCall { getUiPermissionsOrNull(id) }
    override suspend fun updatePermissions(id: ID, permissionsDelta: PermissionsDelta): UiPermissions
        = suspendServiceCall { updatePermissions(id, permissionsDelta) }
}
