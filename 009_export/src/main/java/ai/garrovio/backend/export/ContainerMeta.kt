/*
 * Serializable container metadata whose version field is always encoded, even at default 3.
 */
package ai.garrovio.backend.export

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
internal data class ContainerMeta(
    @EncodeDefault
    val containerVersion: Int = 3,
)
