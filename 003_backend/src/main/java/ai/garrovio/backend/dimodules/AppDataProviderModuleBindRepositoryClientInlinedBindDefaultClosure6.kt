/*
 * Gives Kodein a runtime type token for FileLinksRepositoryClient by subclassing TypeReference,
 * with two visibility checks suppressed file-wide.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure6 :
    TypeReference<FileLinksRepositoryClient>()
