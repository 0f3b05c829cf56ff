/*
 * Defines the `enrichment_api_key` table on top of SyncTableWithPermissions, adding only a text
 * column for the enrichment provider id.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys.sql

import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions
import org.jetbrains.exposed.v1.core.Column

object EnrichmentApiKeyTable : SyncTableWithPermissions("enrichment_api_key") {
    val enrichmentProviderId: Column<String> = text("enrichment_provider_id")
}
