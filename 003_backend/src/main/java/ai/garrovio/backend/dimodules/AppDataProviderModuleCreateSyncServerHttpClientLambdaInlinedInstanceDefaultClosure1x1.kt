/*
 * Subclasses Kodein's TypeReference so the type argument, Ktor's BearerAuthProvider, survives
 * erasure and Kodein can read it at runtime.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import io.ktor.client.plugins.auth.providers.BearerAuthProvider

import org.kodein.type.TypeReference

class AppDataProviderModuleCreateSyncServerHttpClientLambdaInlinedInstanceDefaultClosure1x1 : TypeReference<BearerAuthProvider>()
