/*
 * Gives Kodein a runtime type token for ConnectorsRepositoryClient by subclassing TypeReference,
 * with two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.connector.ConnectorsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure5 :
    TypeReference<ConnectorsRepositoryClient>()
