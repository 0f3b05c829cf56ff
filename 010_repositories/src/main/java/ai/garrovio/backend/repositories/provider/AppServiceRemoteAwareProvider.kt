package ai.garrovio.backend.repositories.provider

import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@Suppress("kotlin:S6530")
abstract class AppServiceRemoteAwareProvider<S> constructor(
    private val syncServerSentinel: SyncServerSentinel,
    private val localService: S,
    private val remoteService: S
) {
    // Runs the action on the remote service while the sync server is active, otherwise on the local one;
    // the call is not cancelled together with the caller.
    suspend fun <T> suspendServiceCall(action: suspend S.() -> T): T {
        return withContext(NonCancellable) {
            if (syncServerSentinel.isSyncServerActive()) {
                remoteService.run { action.invoke(this) }
            } else {
                localService.run { action.invoke(this) }
            }
        }
    }


    suspend fun getService(): S {
        return if (syncServerSentinel.isSyncServerActive()) {
            remoteService
        } else {
            localService
        }
    }
}
