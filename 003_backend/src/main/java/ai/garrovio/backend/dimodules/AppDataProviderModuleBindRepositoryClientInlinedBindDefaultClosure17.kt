/*
 * Extends TypeReference so Kodein can read JobRunTablesRepositoryClient from the generic
 * superclass at runtime, with two visibility checks suppressed for this file.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.jobrun.runtime.tables.JobRunTablesRepositoryClient

import org.kodein.type.TypeReference

@Suppress("unused")
class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure17
    : TypeReference<JobRunTablesRepositoryClient>()
