package ai.garrovio.graph.declared.nodes

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.expressions.declared.DeclaredJsonPathExpression
import ai.garrovio.graph.declared.DeclaredEnrichmentQueryParameter
import ai.garrovio.graph.declared.DeclaredPromptExpression
import ai.garrovio.graph.declared.nodes.base.CompiledNodeInfo
import ai.garrovio.graph.declared.nodes.base.DeclaredNode
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.APITableNode
import ai.garrovio.graph.nodes.EnrichmentNode
import ai.garrovio.graph.nodes.ExternalAPIInfo
import ai.garrovio.graph.nodes.ExternalAPINode
import ai.garrovio.graph.nodes.MagicColumnNode
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField

/**
 * A compiled node whose values come from external calls, one per set of values of its [inputFields]
 * (the input columns the calls read, the columns of its dictionary); the answer goes to [outputField].
 */
abstract class DeclaredExternalCallsNode(info: CompiledNodeInfo) : DeclaredNode(info) {
    abstract val outputField: CompiledField
    abstract val inputFields: List<CompiledField>

    /** The names of the columns of the node's dictionary. */
    fun inputColumns(): List<String> = inputFields.map { it.name }

    val cleanupNodeDictionary: Boolean get() = (declaration as DictionaryProvidingNode).cleanupNodeDictionary
}

/** Asks the AI model [prompt] for each row; the answer is [outputField], unnested into [unnestFields] when it is an object. */
class DeclaredMagicColumnNode(
    override val declaration: MagicColumnNode,
    info: CompiledNodeInfo,
    val prompt: DeclaredPromptExpression,
    override val outputField: CompiledField,
    val unnestFields: List<CompiledUnnestField>,
) : DeclaredExternalCallsNode(info), DeclaredFollowUpNode {
    override val inputFields: List<CompiledField> get() = prompt.usedFields
    val apiKey: EnrichmentApiKeyDescriptor get() = declaration.apiKey
    val requestDescriptor: AINodeRequestConfigDescriptor get() = declaration.requestDescriptor
    val outputColumnName: String get() = outputField.name
    val targetType: FieldType get() = outputField.type
    val saveRawResponse: Boolean get() = declaration.saveRawResponse
    val mergeExistingColumns: Boolean get() = declaration.mergeExistingColumns

    /** Whether the answer is the column's value itself rather than JSON unnested into columns. */
    fun useRawResult(): Boolean = unnestFields.isEmpty()
}

/**
 * Calls [enrichmentProviderQuery] with the key [apiKey] (empty when there is none) for each row whose
 * [filterBy] column is empty; the answer is [outputField], unnested into [unnestFields], its status in [statusField].
 */
class DeclaredEnrichmentNode(
    override val declaration: EnrichmentNode,
    info: CompiledNodeInfo,
    val enrichmentProviderQuery: EnrichmentProviderQuery,
    val apiKey: String,
    val externalAPIInfo: ExternalAPIInfo,
    val queryParameters: List<DeclaredEnrichmentQueryParameter>,
    override val inputFields: List<CompiledField>,
    override val outputField: CompiledField,
    val unnestFields: List<CompiledUnnestField>,
    val filterBy: CompiledField,
    val statusField: CompiledField?,
) : DeclaredExternalCallsNode(info), DeclaredFollowUpNode {
    val saveRawResponse: Boolean get() = declaration.saveRawResponse
    val mergeExistingColumns: Boolean get() = declaration.mergeExistingColumns
}

/** Runs the search [enrichmentProviderQuery] with the key [apiKey]; each found entry is a row of [unnestFields], with the entry ([outputField]) when [saveRawResponse]. */
class DeclaredAPISearchNode(
    override val declaration: APISearchNode,
    info: CompiledNodeInfo,
    val enrichmentProviderQuery: EnrichmentProviderQuery,
    val apiKey: String,
    val externalAPIInfo: ExternalAPIInfo,
    val queryParameters: List<DeclaredEnrichmentQueryParameter>,
    override val inputFields: List<CompiledField>,
    override val outputField: CompiledField,
    val unnestFields: List<CompiledUnnestField>,
    val statusField: CompiledField?,
    val saveRawResponse: Boolean,
) : DeclaredExternalCallsNode(info) {
    val maxRowsPerSearch: Int get() = declaration.maxRowsPerSearch
}

/** Makes the request of [externalAPIInfo] for each row; the answer is [outputField]. */
class DeclaredExternalAPINode(
    override val declaration: ExternalAPINode,
    info: CompiledNodeInfo,
    val externalAPIInfo: ExternalAPIInfo,
    override val inputFields: List<CompiledField>,
    override val outputField: CompiledField,
) : DeclaredExternalCallsNode(info), DeclaredFollowUpNode

/** Makes the request of [externalAPIInfo] once; the answer ([outputField]) gives the rows found at [selectedArrayPath], of [selectedArrayType]. */
class DeclaredAPITableNode(
    override val declaration: APITableNode,
    info: CompiledNodeInfo,
    val externalAPIInfo: ExternalAPIInfo,
    override val outputField: CompiledField,
    val selectedArrayPath: DeclaredJsonPathExpression,
    val selectedArrayType: FieldType,
) : DeclaredExternalCallsNode(info), DeclaredStartingNode {
    override val inputFields: List<CompiledField> get() = emptyList()
    val saveRawResponse: Boolean get() = declaration.saveRawResponse
}
