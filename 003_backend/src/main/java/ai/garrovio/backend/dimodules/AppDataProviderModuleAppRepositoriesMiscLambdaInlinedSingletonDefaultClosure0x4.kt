/*
 * Captures DesignRunTablesRepositoryInMemoryWithGC as a runtime type token by subclassing Kodein's
 * TypeReference, so that type is recorded in the superclass signature.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.jobrun.design.DesignRunTablesRepositoryInMemoryWithGC

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedSingletonDefaultClosure0x4 :
    TypeReference<DesignRunTablesRepositoryInMemoryWithGC>()
