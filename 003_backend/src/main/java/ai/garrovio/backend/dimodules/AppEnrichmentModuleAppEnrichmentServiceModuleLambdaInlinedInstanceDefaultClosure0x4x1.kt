/*
 * Holds EnrichmentMetaService as a Kodein TypeReference so the DI container can match it by type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.enrichment.api.EnrichmentMetaService

import org.kodein.type.TypeReference

class AppEnrichmentModuleAppEnrichmentServiceModuleLambdaInlinedInstanceDefaultClosure0x4x1: TypeReference<EnrichmentMetaService>()
