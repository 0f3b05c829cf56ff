/*
 * Extends TypeReference so Kodein can read GroupsManager back from this class's generic superclass
 * at runtime, with two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.groups.GroupsManager

import org.kodein.type.TypeReference

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedBindDefaultClosure0x2 : TypeReference<GroupsManager>()
