/*
 * A serializable holder for query strings with an optional version tag.
 */
package ai.garrovio.backend.exampleData.enrichment

import kotlinx.serialization.Serializable

/**
 * When decoding, only queries is required; a missing version becomes "v0", while an explicit null
 * stays null.
 */
@Serializable

data class QueriesList(
    val version: String? = "v0",
    val queries: List<String>,
    val searchQueries: List<String> = emptyList(),
)
