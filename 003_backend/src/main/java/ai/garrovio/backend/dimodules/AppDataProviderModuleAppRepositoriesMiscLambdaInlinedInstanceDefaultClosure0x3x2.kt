/*
 * Captures GarbageCollector<FlowId> as a Kodein type token; subclassing TypeReference keeps the
 * FlowId argument, so it stays distinct from GarbageCollector<*> at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gc.GarbageCollector
import ai.garrovio.types.identifiers.FlowId

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedInstanceDefaultClosure0x3x2 : TypeReference<GarbageCollector<FlowId>>()
