/*
 * Models a dbt schema: version, models and sources serialize, while name, queries and children
 * exist only in memory.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Transient properties need default values, because decoding never sets them.
 */
@Serializable
data class DbtSchema(
    val version: Int,
    val models: List<DbtModel>,
    val sources: List<DbtSource> = emptyList(),

    @Transient val name: String = "",
    @Transient val queries: Collection<DbtQuery> = emptyList(),
    @Transient val children: Collection<DbtSchema> = emptyList(),
)
