/*
 * Gives Kodein a runtime type token for GroupsRepository by subclassing TypeReference with that
 * type argument, with file-wide visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.groups.GroupsRepository

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedInstanceDefaultClosure0x1x1 : TypeReference<GroupsRepository>()
