/*
 * Captures AppGarbageCollector as a runtime type token by extending Kodein's TypeReference, with
 * two visibility checks suppressed for the file.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gc.AppGarbageCollector

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedBindDefaultClosure0x1 : TypeReference<AppGarbageCollector>()
