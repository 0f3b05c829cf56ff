/*
 * Subclasses Kodein's TypeReference so that DriveItemsRepositoryClient stays in the generic
 * superclass signature, where Kodein reads it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.dataset.DriveItemsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure8x3 : TypeReference<DriveItemsRepositoryClient>()
