/*
 * Exposed table `enrichment_api_key_default`, where each row pairs a provider id text and a user
 * id text with an integer enrichment API key id.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys.sql

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

object EnrichmentApiKeyDefaultTable : IntIdTable("enrichment_api_key_default") {
    val enrichmentProviderId: Column<String> = text("enrichment_provider_id")

    val userId: Column<String> = text("user_id")

    val enrichmentApiKeyId: Column<Int> = integer("enrichment_api_key_id")
}
