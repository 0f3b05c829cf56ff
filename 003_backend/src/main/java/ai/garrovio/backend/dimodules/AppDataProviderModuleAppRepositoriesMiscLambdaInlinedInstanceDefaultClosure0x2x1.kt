/*
 * Gives Kodein a runtime type token for TeamsRepository by subclassing TypeReference with that
 * type argument, with file-wide visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.groups.team.TeamsRepository

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedInstanceDefaultClosure0x2x1 :
    TypeReference<TeamsRepository>()
