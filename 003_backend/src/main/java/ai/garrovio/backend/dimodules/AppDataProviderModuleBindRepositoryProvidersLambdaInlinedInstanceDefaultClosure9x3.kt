/*
 * Subclasses Kodein's TypeReference so that GraphMemoryRepositoryClient stays in the generic
 * superclass signature, where Kodein reads it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure9x3 : TypeReference<GraphMemoryRepositoryClient>()
