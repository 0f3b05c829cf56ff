/*
 * Carries a lookup's outcome: the matched index, the unconsumed input, and whether it succeeded.
 */
package ai.garrovio.backend.common.dateTimeParser

internal data class LookupResult(
    val resultIndex: Int,
    val remainder: String,
    val ok: Boolean,
)
