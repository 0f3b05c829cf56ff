/*
 * Holds the Ktor client BearerAuthProvider type as a Kodein TypeReference for runtime type lookup.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import io.ktor.client.plugins.auth.providers.BearerAuthProvider

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x5 : TypeReference<BearerAuthProvider>()
