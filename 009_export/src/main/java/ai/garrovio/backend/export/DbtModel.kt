/*
 * Serializable holder of a name, a description and a DbtModelColumn list.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

@Serializable
data class DbtModel(
    val name: String,
    val description: String,
    val columns: List<DbtModelColumn>,
)
