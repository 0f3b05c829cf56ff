/*
 * Captures Path as a runtime-readable type argument so Kodein can identify it by full type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import kotlinx.io.files.Path

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceClosure0x8x1 : TypeReference<Path>()
