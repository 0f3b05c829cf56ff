/*
 * Gives Kodein a TypeReference for GarrovioOAuth2Authenticator, whose type argument stays
 * recoverable from this subclass's superclass signature.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x4 : TypeReference<
    GarrovioOAuth2Authenticator,
    >()
