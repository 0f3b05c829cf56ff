/*
 * Declares a Kodein TypeReference subclass, which captures AuthenticationService as a full generic
 * type token.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.server.workspace

import ai.garrovio.backend.api.auth.AuthenticationService

import org.kodein.type.TypeReference

class AuthenticationServiceTypeReference : TypeReference<AuthenticationService>()
