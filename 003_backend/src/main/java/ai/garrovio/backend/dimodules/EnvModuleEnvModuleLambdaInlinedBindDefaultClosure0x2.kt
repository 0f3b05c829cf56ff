/*
 * Captures Path as a runtime type token that Kodein reads from the generic supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import kotlinx.io.files.Path

import org.kodein.type.TypeReference

class EnvModuleEnvModuleLambdaInlinedBindDefaultClosure0x2 : TypeReference<Path>()
