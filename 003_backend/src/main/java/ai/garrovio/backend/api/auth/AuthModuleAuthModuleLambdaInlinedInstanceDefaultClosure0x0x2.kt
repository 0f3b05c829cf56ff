/*
 * Captures UserSubscriptionManager as a Kodein TypeReference; the suppressions silence visibility
 * checks on that supertype.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.api.auth

import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManager

import org.kodein.type.TypeReference

class AuthModuleAuthModuleLambdaInlinedInstanceDefaultClosure0x0x2 : TypeReference<UserSubscriptionManager>()
