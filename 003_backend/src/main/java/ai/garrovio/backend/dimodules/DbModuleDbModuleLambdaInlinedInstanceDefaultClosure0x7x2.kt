/*
 * Captures ConnectorsRepository as a runtime type token that Kodein can read through the generic
 * supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.connector.ConnectorsRepository

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x7x2 : TypeReference<ConnectorsRepository>()
