package ai.garrovio.graph.nodes.descriptors

import ai.garrovio.gpt.domain.StructuredOutput
import kotlinx.serialization.Serializable

/** How an AI node asks the model, as the node keeps it: the [model] (the system default when null) and the answers' [structuredOutput]. */
@Serializable
data class AINodeRequestConfigDescriptor(
    val model: String? = null,
    val structuredOutput: StructuredOutput = StructuredOutput(),
)
