/*
 * Implements DBVersionsRepository by passing both operations to suspendServiceCall of
 * AppServiceRemoteAwareProvider. That provider is built from the sync sentinel, a
 * filesystem-backed local repository and a client-backed remote one.
 */
package ai.garrovio.backend.repositories.dbversion

import ai.garrovio.backend.repositories.provider.AppServiceRemoteAwareProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel

internal class DBVersionsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: DBVersionsRepositoryFS,
    remoteRepository: DBVersionsRepositoryClient
) : AppServiceRemoteAwareProvider<DBVersionsRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository
), DBVersionsRepository {
    override suspend fun getCurrentVersion(): DBVersionInfo {
        return suspendServiceCall { getCurrentVersion() }
    }

    override suspend fun migrate(version: DBVersionInfo) {
        return suspendServiceCall { migrate(version) }
    }
}
