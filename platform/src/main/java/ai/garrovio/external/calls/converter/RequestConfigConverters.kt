package ai.garrovio.external.calls.converter

import ai.garrovio.gpt.domain.AIColumnMeta
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.StructuredOutput
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor

/** The request an AI node sets up, as the AI model is asked: the defaults when the node has none. */
fun AINodeRequestConfigDescriptor?.convertRequestDescriptorToAIRequestConfig(): AIRequestConfig =
    AIRequestConfig(model = this?.model, structuredOutput = this?.structuredOutput ?: StructuredOutput())

/** The node's request [config] with its answers following this column's schema. */
fun AIColumnMeta.updateConfigWithColumnMeta(config: AIRequestConfig): AINodeRequestConfigDescriptor =
    AINodeRequestConfigDescriptor(model = config.model, structuredOutput = schema)
