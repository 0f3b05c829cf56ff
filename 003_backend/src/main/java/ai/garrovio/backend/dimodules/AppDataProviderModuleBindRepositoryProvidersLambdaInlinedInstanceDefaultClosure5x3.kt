/*
 * Subclasses Kodein's TypeReference so that EnrichmentApiKeyRepositoryClient stays in the generic
 * superclass signature, where Kodein reads it at runtime as a type token.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepositoryClient

import org.kodein.type.TypeReference

class AppDataProviderModuleBindRepositoryProvidersLambdaInlinedInstanceDefaultClosure5x3 : TypeReference<EnrichmentApiKeyRepositoryClient>()
