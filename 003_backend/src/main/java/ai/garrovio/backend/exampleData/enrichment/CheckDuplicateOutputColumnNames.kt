/*
 * Logs an error for each repeated output property name within one query; names are never compared
 * across different queries.
 */
package ai.garrovio.backend.exampleData.enrichment

import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import io.github.oshai.kotlinlogging.KotlinLogging


fun checkDuplicateOutputColumnNames(queries: List<EnrichmentProviderQuery>) {
    queries.forEach { query ->
        val outputs = query.outputProperties.mapTo(HashSet()) { it.name }
        val tested = HashSet<String>(query.outputProperties.size)
        query.outputProperties.forEach {
            // A name seen n times logs n−1 errors; for example, three "zip" outputs give two
            // messages.
            if (tested.contains(it.name)) {
                logger.error { "Duplicate output column name: ${it.name} in ${query.id}" }
            }
            tested += it.name
        }
    }
}
