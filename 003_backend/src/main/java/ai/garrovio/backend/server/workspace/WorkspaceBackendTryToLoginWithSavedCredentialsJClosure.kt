/*
 * Implements a suspending job body that takes AuthenticationService lazily from the given DI
 * container. It calls loadUserFromTokenStore and then refreshUser on that same instance.
 */
package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.api.auth.AuthenticationService
import ai.garrovio.types.api.auth.UserSession

import kotlinx.coroutines.CoroutineScope

import org.kodein.di.DI
import org.kodein.di.instance

/**
 * Refreshes the user session when the token store holds a saved token.
 */
internal class WorkspaceBackendTryToLoginWithSavedCredentialsJClosure(
    private val di: DI
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val s by di.instance<AuthenticationService>()
        val token = s.loadUserFromTokenStore()
        // A null token means nothing is stored, so the job returns without refreshing.
        if (token != null) {
            s.refreshUser(UserSession(token))
        }
    }
}
