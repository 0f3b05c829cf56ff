/*
 * Captures AppRemoteConfigSource as a Kodein TypeReference so its exact type remains available
 * after erasure.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import ai.garrovio.sentinel.source.AppRemoteConfigSource

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x7 : TypeReference<AppRemoteConfigSource>()
