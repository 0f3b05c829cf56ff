/*
 * Serializable table entry whose equality rests on its name alone, so same-named tables collapse
 * in a set.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

@Serializable
data class DbtSourceTable(
    val name: String,
)
