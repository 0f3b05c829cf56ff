/*
 * Holds EnrichmentApiKeysFetcher as a Kodein TypeReference so the DI container can match it by
 * type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher

import org.kodein.type.TypeReference

class AppEnrichmentModuleAppEnrichmentServiceModuleLambdaInlinedInstanceDefaultClosure0x3x1: TypeReference<EnrichmentApiKeysFetcher>()
