@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.repositories.migration.converter.LocalRepositoryMigrationTool

import org.kodein.type.TypeReference

/** Helper type reference for the local repository migration tool. */
class WorkspaceBackendInstantiateRepositoriesInlinedInstanceOrNullDefaultClosure : TypeReference<LocalRepositoryMigrationTool>()
