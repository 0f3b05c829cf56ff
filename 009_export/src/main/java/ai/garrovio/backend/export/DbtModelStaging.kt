/*
 * Serializable wrapper holding a staging model's single materialized setting.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.Serializable

@Serializable
data class DbtModelStaging(
    val materialized: DbtMaterialized,
)
