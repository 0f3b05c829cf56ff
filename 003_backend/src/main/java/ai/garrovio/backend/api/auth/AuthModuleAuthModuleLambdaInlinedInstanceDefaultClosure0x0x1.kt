/*
 * Subclassing Kodein's TypeReference keeps the UserManager type argument readable at runtime
 * despite erasure.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import ai.garrovio.cloud.services.auth.usermanager.UserManager

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x1 : TypeReference<UserManager>()
