/*
 * Gives Kodein a runtime type token for PromptsRepositoryClient by subclassing TypeReference, with
 * two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gpt.prompts.PromptsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure2 :
    TypeReference<PromptsRepositoryClient>()
