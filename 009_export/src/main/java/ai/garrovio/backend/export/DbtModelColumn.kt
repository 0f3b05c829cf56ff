/*
 * Serializable record of one model column: its name, its description and a set of tests.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

@Serializable
data class DbtModelColumn(
    val name: String,
    val description: String,
    val tests: Set<DbtColumnTest>,
)
