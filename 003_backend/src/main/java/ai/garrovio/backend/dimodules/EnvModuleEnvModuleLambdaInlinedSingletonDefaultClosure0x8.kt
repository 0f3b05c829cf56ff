/*
 * Captures GarrovioConfig as a runtime type token that Kodein reads from this class's generic
 * supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.tools.config.GarrovioConfig

import org.kodein.type.TypeReference

class EnvModuleEnvModuleLambdaInlinedSingletonDefaultClosure0x8 : TypeReference<GarrovioConfig>()
