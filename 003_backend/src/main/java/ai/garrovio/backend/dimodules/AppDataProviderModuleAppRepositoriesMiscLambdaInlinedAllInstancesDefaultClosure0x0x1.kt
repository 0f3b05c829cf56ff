/*
 * Captures GarbageCollector<*> as a Kodein type token, so the star projection is kept at runtime
 * and not reduced to the raw GarbageCollector class.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gc.GarbageCollector

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedAllInstancesDefaultClosure0x0x1 : TypeReference<GarbageCollector<*>>()
