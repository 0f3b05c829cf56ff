/*
 * Extends TypeReference so Kodein can read NodeTableViewRepositoryClient from the generic
 * superclass at runtime, with two visibility checks suppressed.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryClient

import org.kodein.type.TypeReference

@Suppress("unused")
class AppDataProviderModuleBindRepositoryClientInlinedBindDefaultClosure13 : TypeReference<NodeTableViewRepositoryClient>()
