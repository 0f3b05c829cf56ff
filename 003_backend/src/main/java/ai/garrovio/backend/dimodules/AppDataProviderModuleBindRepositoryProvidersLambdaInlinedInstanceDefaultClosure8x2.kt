/*
 * Subclasses Kodein's TypeReference so the DriveItemsRepositoryFS type argument survives erasure
 * and Kodein can read it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryFS

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure8x2 : TypeReference<DriveItemsRepositoryFS>()
