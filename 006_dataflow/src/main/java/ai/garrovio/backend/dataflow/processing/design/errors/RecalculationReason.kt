/*
 * Wraps free-form reason text, and is boxed wherever it is used as a Reason.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

@JvmInline
value class RecalculationReason(
    override val reason: String
) : Reason
