/*
 * Implements UserTablesRepository on top of a provider base that is given a sync-server sentinel,
 * a file-system repository and a client repository. Most operations are forwarded through
 * suspendServiceCall, with a lambda that names the same operation.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.repositories.provider.AppRepositoryRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel

/**
 * Only localRepository is kept as a field, because getRightUserRepository returns it directly.
 */
class UserTablesRepositoryProvider constructor(
    syncServerSentinel: SyncServerSentinel,
    private val localRepository: UserTablesRepositoryFS,
    remoteRepository: UserTablesRepositoryClient
) :
    AppRepositoryRemoteAwareProvider<UserTableInfo, UserTablesRepository>(
        syncServerSentinel,
        localRepository,
        remoteRepository
    ),
    UserTablesRepository {

    override suspend fun createUserTable(userTableInfo: UserTableInfo): UserTableInfo {
        return suspendServiceCall { createUserTable(userTableInfo) }
    }

    override suspend fun createItems(items: List<UserTableInfo>): Map<UserTableId, UserTableId> {
        return suspendServiceCall { createItems(items) }
    }

    override suspend fun getArtefactUserTable(
        ownerId: String,
        kind: UserTableKind
    ): UserTableInfo? {
        return suspendServiceCall {
            getArtefactUserTable(
                ownerId,
                kind
            )
        }
    }

    override suspend fun getOrNull(id: UserTableId): UserTableInfo? {
        return suspendServiceCall { getOrNull(id) }
    }

    /**
     * When isEmbeddedDB is true, the file-system repository is returned as is, without going
     * through getService(). Otherwise the caller gets whatever getService() returns.
     */
    override suspend fun getRightUserRepository(isEmbeddedDB: Boolean): UserTablesRepository {
        return if (isEmbeddedDB) {
            localRepository
        } else {
            getService()
        }
    }

}
