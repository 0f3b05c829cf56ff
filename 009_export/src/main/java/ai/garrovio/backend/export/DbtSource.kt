/*
 * Serializable source with a name, optional database and schema, and tables deduplicated in
 * insertion order.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

@Serializable
data class DbtSource(
    val name: String,
    val database: String? = null,
    val schema: String? = null,

    val tables: MutableSet<DbtSourceTable> = LinkedHashSet(),
)
