/*
 * Captures kotlinx.serialization Json as a runtime type token read from the generic supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import kotlinx.serialization.json.Json

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x8x2 : TypeReference<Json>()
