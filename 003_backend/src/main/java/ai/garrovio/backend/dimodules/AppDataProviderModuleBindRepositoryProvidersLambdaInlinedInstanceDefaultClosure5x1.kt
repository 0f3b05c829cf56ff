/*
 * Subclasses Kodein's TypeReference so the SyncServerSentinel type argument survives erasure and
 * Kodein can read it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.sentinel.services.sync.SyncServerSentinel

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure5x1 : TypeReference<SyncServerSentinel>()
