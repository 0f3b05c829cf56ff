/*
 * Captures LocalRepositoryMigrationTool as a runtime type token by subclassing Kodein's
 * TypeReference, with two visibility checks suppressed for the whole file.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.migration.converter.LocalRepositoryMigrationTool

import org.kodein.type.TypeReference

class AppDataProviderModuleAppDataSourceModuleFSLambdaInlinedBindDefaultClosure0x1 : TypeReference<LocalRepositoryMigrationTool>()
