/*
 * Gives Kodein a runtime type token for ReportsRepositoryClient by subclassing TypeReference, with
 * two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.reports.ReportsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure3 : TypeReference<ReportsRepositoryClient>()
