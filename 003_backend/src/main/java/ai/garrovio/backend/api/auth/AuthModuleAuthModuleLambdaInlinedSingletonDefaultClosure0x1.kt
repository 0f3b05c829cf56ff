/*
 * Captures AuthenticationServiceImpl as a Kodein TypeReference, preserving its type beyond
 * erasure.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedSingletonDefaultClosure0x1 :
    TypeReference<AuthenticationServiceImpl>()
