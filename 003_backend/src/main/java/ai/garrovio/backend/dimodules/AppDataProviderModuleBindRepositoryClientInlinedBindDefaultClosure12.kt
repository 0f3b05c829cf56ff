/*
 * Extends TypeReference so Kodein can read FlowJobsRepositoryClient from the generic superclass at
 * runtime, with two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure12 :
    TypeReference<FlowJobsRepositoryClient>()
