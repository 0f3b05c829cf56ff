/*
 * Captures ExternalELTStore as a runtime type token that Kodein reads from this class's generic
 * supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.connector.ExternalELTStore

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x7x4 : TypeReference<ExternalELTStore>()
