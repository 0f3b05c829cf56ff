package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.nodes.base.DictionaryProvidingNode
import ai.garrovio.graph.nodes.base.EnrichmentProvidingNode
import ai.garrovio.graph.nodes.base.FollowUpNode
import ai.garrovio.graph.nodes.base.MetaUpdateWithData
import ai.garrovio.graph.nodes.base.SQLNode
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.graph.types.SQLType
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An AI prompt: text naming columns of the input in braces (`Summarize {Review}`). */
@Serializable
data class PromptExpression(val expression: String = "")

/** The enrichment provider [id] and its query [queryId] a node calls. */
@Serializable
data class EnrichmentProviderReference(
    val id: EnrichmentProviderId = EnrichmentProviderId(""),
    val queryId: EnrichmentProviderQueryId = EnrichmentProviderQueryId(""),
)

/**
 * The value of the query parameter [parameterId]: the column [column] of the node [sourceNodeId] (row by
 * row, or all its values for a search), or the [values] the user typed.
 */
@Serializable
data class EnrichmentQueryParameterDeclaration(
    val parameterId: String,
    val sourceNodeId: NodeId? = null,
    val column: String? = null,
    val values: List<String>? = null,
)

/** The HTTP request an API node makes ([apiRequest]; `{column}` in it stands for the row's value of the column). */
@Serializable
data class ExternalAPIInfo(val apiRequest: ExternalApiRequest)

/** The key AI and enrichment nodes use when the user has chosen none: the demo key. */
internal val demoApiKey = EnrichmentApiKeyDescriptor(EnrichmentApiKeyId.DEMO_API_KEY, "demo")

/**
 * Asks the AI model [prompt] for each row of the input (its `{column}`s filled with the row's values) and
 * puts the answer, of [targetType], in the new column [outputColumnName]. An object answer is unnested
 * into [unnestFields] (its fields when none are set; [mergeExistingColumns] lets them replace input
 * columns of the same name), the answer itself kept when [saveRawResponse]. [manualFields], when set, are
 * the fields of the answer the user declared instead of asking the model.
 */
@Serializable
@SerialName("MagicColumn")
data class MagicColumnNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val prompt: PromptExpression = PromptExpression(),
    val apiKey: EnrichmentApiKeyDescriptor = demoApiKey,
    val outputColumnName: String = "AI result",
    val targetType: FieldType = PrimitiveType.String,
    val requestDescriptor: AINodeRequestConfigDescriptor = AINodeRequestConfigDescriptor(),
    val manualFields: List<FieldDeclaration> = emptyList(),
    val unnestFields: List<UnnestFieldDeclaration> = emptyList(),
    val mergeExistingColumns: Boolean = false,
    val saveRawResponse: Boolean = true,
    override val lastRow: Int = -1,
    override val cleanupNodeDictionary: Boolean = false,
) : FollowUpNode(), DictionaryProvidingNode {
    override val introspectionDescriptor get() = MagicColumnNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): MagicColumnNode = copy(id = id, name = name)
    override fun withLastRow(lastRow: Int): MagicColumnNode = copy(lastRow = lastRow)

    fun manualFieldsUsed(): Boolean = manualFields.isNotEmpty()

    fun manualFieldsToObjectType(): ObjectType = ObjectType(manualFields.map { CompiledField(it.name, it.type) })

    /**
     * Sets the answer's [targetType], the column's name and the model's request ([requestDescriptor]; kept
     * when null), and the last row done, on the node as it is when the change is made.
     */
    fun updateTargetType(
        targetType: FieldType,
        outputColumnName: String,
        requestDescriptor: AINodeRequestConfigDescriptor?,
        indexOfTheRowUpdated: Int = lastRow,
    ): (GraphTransaction) -> Unit = { transaction ->
        transaction.modifyNode(id) { node ->
            if (node !is MagicColumnNode) node
            else node.copy(
                targetType = targetType,
                outputColumnName = outputColumnName,
                requestDescriptor = requestDescriptor ?: node.requestDescriptor,
                lastRow = indexOfTheRowUpdated,
            )
        }
    }
}

object MagicColumnNodeIntrospection :
    NodeIntrospectionBase<MagicColumnNode>("MagicColumn", MagicColumnNode::class, { MagicColumnNode.serializer() }) {
    val prompt get() = property("prompt")
}

/** Asks the AI model to write the SQL that does what [prompt] says with the inputs; the SQL is then run as that of a SQL node. */
@Serializable
@SerialName("MagicTransform")
data class MagicTransformNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNodes: List<NodeAlias> = emptyList(),
    val prompt: PromptExpression = PromptExpression(),
    val apiKey: EnrichmentApiKeyDescriptor = demoApiKey,
    val requestDescriptor: AINodeRequestConfigDescriptor = AINodeRequestConfigDescriptor(),
    override val complexSQL: SQLType = SQLType(),
    override val resultFields: List<FieldDeclaration> = emptyList(),
) : SQLNode(), MetaUpdateWithData {
    override val introspectionDescriptor get() = MagicTransformNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): MagicTransformNode = copy(id = id, name = name)
    override fun withResultFields(resultFields: List<FieldDeclaration>): MagicTransformNode = copy(resultFields = resultFields)

    fun updateRequestConfig(requestDescriptor: AINodeRequestConfigDescriptor): (GraphTransaction) -> Unit = { transaction ->
        transaction.modifyNode(id) { node -> (node as? MagicTransformNode)?.copy(requestDescriptor = requestDescriptor) ?: node }
    }

    /** Sets the SQL the model wrote, its columns, and the model's request when it was renewed for it. */
    fun applyNewComplexSQL(
        complexSQL: SQLType,
        resultFields: List<FieldDeclaration>,
        requestDescriptor: AINodeRequestConfigDescriptor?,
    ): (GraphTransaction) -> Unit = { transaction ->
        transaction.modifyNode(id) { node ->
            if (node !is MagicTransformNode) node
            else node.copy(
                complexSQL = complexSQL,
                resultFields = resultFields,
                requestDescriptor = requestDescriptor ?: node.requestDescriptor,
            )
        }
    }
}

object MagicTransformNodeIntrospection :
    NodeIntrospectionBase<MagicTransformNode>("MagicTransform", MagicTransformNode::class, { MagicTransformNode.serializer() }) {
    val prompt get() = property("prompt")
}

/**
 * Calls the enrichment query of [enrichmentProvider] for each row of the input whose [filterBy] column is
 * empty (every row when none is set), its parameters taken from the row's columns or set once. The answer
 * goes to the JSON column [outputColumnName] (kept when [saveRawResponse]), unnested into [unnestFields]
 * (the query's output values when none are set), and the call's status to [statusColumnName] when it is set.
 */
@Serializable
@SerialName("Enrichment")
data class EnrichmentNode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    override val enrichmentProvider: EnrichmentProviderReference = EnrichmentProviderReference(),
    override val apiKey: EnrichmentApiKeyDescriptor = demoApiKey,
    override val queryParameters: List<EnrichmentQueryParameterDeclaration> = emptyList(),
    val outputColumnName: String = "Enrichment",
    val unnestFields: List<UnnestFieldDeclaration> = emptyList(),
    val filterBy: String = "",
    val statusColumnName: String? = null,
    val mergeExistingColumns: Boolean = false,
    val saveRawResponse: Boolean = false,
    override val lastRow: Int = -1,
    override val cleanupNodeDictionary: Boolean = false,
) : FollowUpNode(), DictionaryProvidingNode, EnrichmentProvidingNode {
    override val introspectionDescriptor get() = EnrichmentNodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): EnrichmentNode = copy(id = id, name = name)
    override fun withLastRow(lastRow: Int): EnrichmentNode = copy(lastRow = lastRow)
}

object EnrichmentNodeIntrospection :
    NodeIntrospectionBase<EnrichmentNode>("Enrichment", EnrichmentNode::class, { EnrichmentNode.serializer() })

/**
 * Calls the search query of [enrichmentProvider]: once, or once per chunk of the values of the column a
 * parameter reads; each search gives up to [maxRowsPerSearch] rows, unnested into [unnestFields] (the
 * query's output values when none are set). The nodes whose columns the parameters read are its inputs.
 */
@Serializable
@SerialName("APISearch")
data class APISearchNode(
    override val id: NodeId,
    override val name: String = "",
    override val enrichmentProvider: EnrichmentProviderReference = EnrichmentProviderReference(),
    override val apiKey: EnrichmentApiKeyDescriptor = demoApiKey,
    override val queryParameters: List<EnrichmentQueryParameterDeclaration> = emptyList(),
    val maxRowsPerSearch: Int = 100,
    val unnestFields: List<UnnestFieldDeclaration> = emptyList(),
    val statusColumnName: String? = null,
    val saveRawResponse: Boolean = false,
    override val lastRow: Int = -1,
    override val cleanupNodeDictionary: Boolean = false,
) : Node(), DictionaryProvidingNode, EnrichmentProvidingNode {
    override val introspectionDescriptor get() = APISearchNodeIntrospection
    override fun inputNodeIds(): List<NodeId> = queryParameters.mapNotNull { it.sourceNodeId }.distinct()
    override fun withIdAndName(id: NodeId, name: String): APISearchNode = copy(id = id, name = name)
    override fun withLastRow(lastRow: Int): APISearchNode = copy(lastRow = lastRow)

    /** Starts the searches of [updateMode] after row [lastRow] of the searches. */
    fun initLastRowAndTotal(lastRow: Int, updateMode: UpdateMode): (GraphTransaction) -> Unit = updateLastRow(lastRow)
}

object APISearchNodeIntrospection :
    NodeIntrospectionBase<APISearchNode>("APISearch", APISearchNode::class, { APISearchNode.serializer() })

/** Makes the request [apiRequest] for each row of the input (its `{column}`s filled in) and puts the answer, of [outputType], in [outputColumnName]. */
@Serializable
@SerialName("ExternalAPI")
data class ExternalAPINode(
    override val id: NodeId,
    override val name: String = "",
    override val inputNode: NodeAlias = NodeAlias(),
    val apiRequest: ExternalApiRequest = ExternalApiRequest(url = ""),
    val outputColumnName: String = "Response",
    val outputType: FieldType = PrimitiveType.String,
    override val lastRow: Int = -1,
    override val cleanupNodeDictionary: Boolean = false,
) : FollowUpNode(), DictionaryProvidingNode {
    override val introspectionDescriptor get() = ExternalAPINodeIntrospection
    override fun withIdAndName(id: NodeId, name: String): ExternalAPINode = copy(id = id, name = name)
    override fun withLastRow(lastRow: Int): ExternalAPINode = copy(lastRow = lastRow)
}

object ExternalAPINodeIntrospection :
    NodeIntrospectionBase<ExternalAPINode>("ExternalAPI", ExternalAPINode::class, { ExternalAPINode.serializer() })

/**
 * Makes the request [apiRequest] once; its answer (of [responseType]) gives the rows: the elements of the
 * array at [selectedArrayPath] (of [selectedArrayType], the answer's type when not set), else the one value
 * found there, in the column [outputColumnName].
 */
@Serializable
@SerialName("APITable")
data class APITableNode(
    override val id: NodeId,
    override val name: String = "",
    val apiRequest: ExternalApiRequest = ExternalApiRequest(url = ""),
    val outputColumnName: String = "Value",
    val responseType: FieldType = PrimitiveType.String,
    val selectedArrayPath: String = "$",
    val selectedArrayType: FieldType? = null,
    val saveRawResponse: Boolean = false,
    override val lastRow: Int = -1,
    override val cleanupNodeDictionary: Boolean = false,
) : Node(), DictionaryProvidingNode {
    override val introspectionDescriptor get() = APITableNodeIntrospection
    override fun inputNodeIds(): List<NodeId> = emptyList()
    override fun withIdAndName(id: NodeId, name: String): APITableNode = copy(id = id, name = name)
    override fun withLastRow(lastRow: Int): APITableNode = copy(lastRow = lastRow)
}

object APITableNodeIntrospection :
    NodeIntrospectionBase<APITableNode>("APITable", APITableNode::class, { APITableNode.serializer() })
