/*
 * Pairs one enrichment provider name with the names of queries and search queries to update.
 */
package ai.garrovio.backend.exampleData.enrichment

public data class EnrichersToUpdate(
  val enrichmentProvider: String,
  val queriesToUpdate: List<String>,
  val searchQueriesToUpdate: List<String>,
)
