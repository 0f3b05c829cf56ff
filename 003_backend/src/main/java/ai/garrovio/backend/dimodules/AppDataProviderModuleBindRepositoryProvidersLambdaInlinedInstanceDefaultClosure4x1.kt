/*
 * Subclasses Kodein's TypeReference so the ConnectorsRepository type argument survives erasure and
 * Kodein can read it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.connector.ConnectorsRepository

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure4x1 : TypeReference<ConnectorsRepository>()
