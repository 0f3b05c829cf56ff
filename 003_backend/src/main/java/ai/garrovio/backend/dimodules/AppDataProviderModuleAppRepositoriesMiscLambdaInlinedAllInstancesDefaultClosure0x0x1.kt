package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gc.GarbageCollector

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedAllInstancesDefaultClosure0x0x1 : TypeReference<GarbageCollector<*>>()
