package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.groups.GroupsRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryClientInlinedSingletonDefaultClosure15 :
    TypeReference<GroupsRepositoryClient>()
