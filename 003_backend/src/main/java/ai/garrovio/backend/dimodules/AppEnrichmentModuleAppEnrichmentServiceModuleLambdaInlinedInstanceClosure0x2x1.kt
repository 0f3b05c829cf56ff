/*
 * Holds HttpClient as a Kodein TypeReference, keeping its full type available for runtime lookup.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import io.ktor.client.HttpClient

import org.kodein.type.TypeReference

class AppEnrichmentModuleAppEnrichmentServiceModuleLambdaInlinedInstanceClosure0x2x1: TypeReference<HttpClient>()
