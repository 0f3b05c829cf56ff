/*
 * Four constants that kotlinx.serialization encodes and decodes by their lowercase @SerialName
 * strings rather than by the Kotlin constant names.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DbtMaterialized {
    @SerialName("table")
    TABLE,

    @SerialName("view")
    VIEW,

    @SerialName("incremental")
    INCREMENTAL,

    @SerialName("ephemeral")
    EPHEMERAL,
}
