/*
 * Captures GarbageCollectorManagerImpl as a runtime type token by subclassing Kodein's
 * TypeReference, with two visibility checks suppressed for the file.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gc.GarbageCollectorManagerImpl

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedSingletonDefaultClosure0x1 : TypeReference<GarbageCollectorManagerImpl>()
