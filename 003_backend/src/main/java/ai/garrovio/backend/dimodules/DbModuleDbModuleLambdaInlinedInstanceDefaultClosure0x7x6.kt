/*
 * Captures ShareManager as a runtime type token, readable by Kodein through this subclass's
 * generic supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.share.ShareManager

import org.kodein.type.TypeReference

class DbModuleDbModuleLambdaInlinedInstanceDefaultClosure0x7x6 : TypeReference<ShareManager>()
