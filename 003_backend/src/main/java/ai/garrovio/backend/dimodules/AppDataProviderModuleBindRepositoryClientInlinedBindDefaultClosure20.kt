/*
 * Gives Kodein a runtime type token for UserActionsRepositoryClient by subclassing TypeReference,
 * with two visibility checks suppressed file-wide.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.user.action.UserActionsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure20 :
    TypeReference<UserActionsRepositoryClient>()
