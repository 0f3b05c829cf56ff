/*
 * Extends TypeReference so Kodein can read UserTablesRepositoryClient from the generic superclass
 * at runtime, with two visibility checks suppressed file-wide.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure14 :
    TypeReference<UserTablesRepositoryClient>()
