/*
 * Holds the text before an element, its Std code, and the text after it.
 */
package ai.garrovio.backend.common.dateTimeParser

public data class NextStdChunk(
    val prefix: String,
    val std: Int,
    val suffix: String,
)
