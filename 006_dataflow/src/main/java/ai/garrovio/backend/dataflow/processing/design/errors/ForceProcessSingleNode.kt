/*
 * A stateless singleton Reason whose text is always one fixed label.
 */
package ai.garrovio.backend.dataflow.processing.design.errors

data object ForceProcessSingleNode : Reason {
    override val reason: String get() = "forceProcessSingleNode"
}
