/*
 * Captures SuspendDatabaseMetaFetcher as a runtime type token that Kodein reads from the generic
 * supertype argument.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.core.api.database.SuspendDatabaseMetaFetcher

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x7x5 : TypeReference<SuspendDatabaseMetaFetcher>()
