/*
 * Holds EnrichmentProviderUtils as a Kodein TypeReference so the DI container can match it by its
 * type.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils

import org.kodein.type.TypeReference

class AppEnrichmentModuleAppEnrichmentServiceModuleLambdaInlinedInstanceDefaultClosure0x4x2: TypeReference<EnrichmentProviderUtils>()
