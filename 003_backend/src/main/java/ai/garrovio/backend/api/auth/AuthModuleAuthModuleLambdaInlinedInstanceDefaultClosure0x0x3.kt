/*
 * Captures TokenStore as a Kodein TypeReference, keeping the generic argument readable at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import ai.garrovio.backend.dataflow.store.TokenStore

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x3 : TypeReference<TokenStore>()
