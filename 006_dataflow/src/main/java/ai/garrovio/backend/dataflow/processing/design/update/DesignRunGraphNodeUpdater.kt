/*
 * Fills in derived settings for nodes of a flow's live design run after the graph declaration
 * changes, including conversion types, pivot columns, standardize dictionaries, destination target
 * fields, SQL schemas and AI-generated SQL or output types. Entry points look up the run's query,
 * update and compilation managers and dispatch on the node's declared class. Each per-kind updater
 * returns a summary string plus a function that edits a GraphTransaction. Nothing is written until
 * that pair reaches DesignRunUpdateManager.commitGraphTransactionBuilder. Sample table data comes
 * through DesignRunQueryManager, and AI calls go through GPTManager with the node's own API key.
 */
package ai.garrovio.backend.dataflow.processing.design.update

import ai.garrovio.backend.dataflow.processing.design.compilation.DesignRunCompilationManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunProvider
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.core.table.TableData
import ai.garrovio.expressions.database.DatabaseMetaCompiler
import ai.garrovio.expressions.functions.convert.ToArrayFunction
import ai.garrovio.expressions.functions.convert.ToObjectFunction
import ai.garrovio.expressions.parser.domain.columns.ExpressionWithColumnsResolveContext
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.external.calls.converter.convertRequestDescriptorToAIRequestConfig
import ai.garrovio.external.calls.converter.updateConfigWithColumnMeta
import ai.garrovio.gpt.GPTManager
import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.domain.InputData
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.expressions.graph.context.resolveColumnExpression
import ai.garrovio.graph.nodes.ChangeTypeNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.MagicColumnNode
import ai.garrovio.graph.nodes.MagicTransformNode
import ai.garrovio.graph.nodes.PivotNode
import ai.garrovio.graph.nodes.StandardizeNode
import ai.garrovio.graph.nodes.base.SQLNode
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.graph.types.Conversion
import ai.garrovio.graph.types.NodeSQLReplacements
import ai.garrovio.graph.types.SQLType
import ai.garrovio.graph.utils.StringUtils
import ai.garrovio.inference.probes.ArrayProbe
import ai.garrovio.inference.probes.ObjectProbe
import ai.garrovio.inference.probes.TypeGuesserState
import ai.garrovio.inference.probes.TypeProbe
import ai.garrovio.inference.probes.typeAsProbe
import ai.garrovio.tools.tools.NameUtils
import ai.garrovio.types.api.exceptions.gpt.AIException
import ai.garrovio.types.connectors.ConnectorMetaRequest
import ai.garrovio.types.graph.DesignRunChangeNodeAction
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.FieldTypeUtils
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.SemanticType
import ai.garrovio.types.graph.field.InputInfo
import ai.garrovio.types.graph.field.element.convertJsonSchemaToFieldType
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps no mutable state of its own: design-run managers are fetched from DesignRunProvider per
 * call or passed in by the caller.
 */
class DesignRunGraphNodeUpdater(
    private val designRunProvider: DesignRunProvider,
    private val gptManager: GPTManager,
    private val flowSettingsManager: FlowSettingsManager
) {
    /**
     * Returns at once when the id list is empty or the flow has no design run. Every id is checked
     * against the same graph declaration from the run's state controller, and a failure on one
     * node is logged inside updateNode, so the loop goes on to the next node.
     */
    suspend fun updateNodesIfDesignRunExists(flowId: FlowId, nodeIds: List<NodeId>) {
        if (nodeIds.isEmpty()) return

        val runInstance = designRunProvider.getDesignRunIfExists(flowId) ?: return
        val stateController = runInstance.stateController
        for (nodeId in nodeIds) {
            // Sample settings are read again for each node, keyed by the state controller's flow
            // id rather than the flowId argument.
            val settings = flowSettingsManager.withExactFlowSettings(stateController.flowId).sample()
            updateNode(
                settings,
                runInstance.queries,
                runInstance.updates,
                runInstance.compilation,
                stateController.graphDeclaration,
                nodeId
            )
        }
    }

    suspend fun refreshGraph(flowId: FlowId) {
        // With no design run, or with a run whose updates manager is null, this does nothing.
        val designRunInstance = designRunProvider.getDesignRunIfExists(flowId) ?: return
        designRunInstance.updates?.refreshGraph()
    }

    /**
     * Runs one node update and commits it. Any Exception thrown while building or committing is
     * caught and only logged, so callers never see the failure.
     */
    suspend fun updateNode(
        sampleSettings: SampleSettings,
        queries: DesignRunQueryManager,
        updates: DesignRunUpdateManager,
        compilation: DesignRunCompilationManager,
        newGraph: GraphDeclaration,
        nodeId: NodeId
    ) {
        try {
            // A null pair means the node kind has no updater or the destination meta could not be
            // loaded, and nothing is committed.
            val (updateType, action) = nodeUpdater(sampleSettings, queries, compilation, newGraph, nodeId)
                ?: return

            // A null action inside the pair also skips the commit.
            action?.let { updates.commitGraphTransactionBuilder(updateType, action) }
        } catch (e: Exception) {
            logger.error { "Can't update node $nodeId in design run, error: ${e.message}" }
        }
    }

    /**
     * Picks an updater by node class. Because the `is` checks run top to bottom, a node that
     * matches an earlier branch never reaches the general SQLNode branch, and any other class
     * yields null.
     */
    private suspend fun nodeUpdater(
        sampleSettings: SampleSettings,
        queries: DesignRunQueryManager,
        compilation: DesignRunCompilationManager,
        newGraph: GraphDeclaration,
        nodeId: NodeId
    ): Pair<String, ((GraphTransaction) -> Unit)?>? {
        val targetNode = newGraph.nodeById(nodeId)
        // The temporary compilation is lazy, so only the ChangeType, Pivot and Standardize
        // branches, which pass it on, pay for compiling the graph; the Destination and SQL
        // branches never trigger it.
        val compiledGraph by lazy { compilation.compileTemporaryGraph(newGraph) }
        return when (targetNode) {
            is ChangeTypeNode -> changeTypeNodeUpdater(targetNode, queries, compiledGraph)
            is PivotNode -> pivotNodeUpdater(queries, targetNode, compiledGraph)
            is StandardizeNode -> standardizeNodeUpdater(queries, targetNode, compiledGraph)
            is DestinationNode -> {
                // A destination without a connector meta request has nothing to fill, so the whole
                // update is skipped.
                val connectorMetaRequest = targetNode.connectorMetaRequest ?: return null
                val loadedMeta = compilation.cachedDatabaseMetaFetcher
                    .databaseMetaByConnector(connectorMetaRequest)
                // An empty meta result is logged at info level and skips the update instead of
                // filling target fields from nothing; the same cached fetcher is later wrapped by
                // DatabaseMetaCompiler.
                if (loadedMeta.isEmpty()) {
                    logger.info { "Failed to load database meta for Destination connector: ${targetNode.connection.connectorId}" }
                    return null
                }

                destinationNodeUpdater(compilation, sampleSettings, targetNode, connectorMetaRequest, newGraph)
            }

            is SQLNode -> sqlNodeUpdater(queries, targetNode)
            else -> null
        }
    }

    /**
     * Works on an already compiled graph, unlike updateNode. The action only matters for
     * MagicTransformNode, other node classes are ignored, and exceptions are not caught here.
     */
    suspend fun updateNodeMeta(
        compiledGraph: CompiledGraph,
        queries: DesignRunQueryManager,
        updates: DesignRunUpdateManager,
        nodeId: NodeId,
        action: DesignRunChangeNodeAction,
    ) {
        when (val targetNode = compiledGraph.nodeById(nodeId).declaration) {
            is MagicTransformNode -> {
                updateMagicTransformNode(compiledGraph, queries, updates, targetNode, action)

            }

            is MagicColumnNode -> {
                updateMagicColumnNodeTypeWithPrompt(compiledGraph, updates, targetNode)
            }

            else -> {}
        }
    }

    private suspend fun updateMagicTransformNode(
        compiledGraph: CompiledGraph,
        queries: DesignRunQueryManager,
        updates: DesignRunUpdateManager,
        node: MagicTransformNode,
        action: DesignRunChangeNodeAction
    ) {
        val inputNodes = node.inputNodes
        // mapNotNull drops inputs missing from the compiled graph, so a size mismatch shows at
        // least one is absent; for example, three aliases with two compiled nodes log the one
        // missing node id and return without committing.
        val compiledInputs = inputNodes.mapNotNull { alias -> compiledGraph.nodeByIdOrNull(alias.nodeId) }
        if (compiledInputs.size != inputNodes.size) {
            logger.warn {
                "updateMagicTransformNode can't be processed, because compiledGraph missed" +
                        " some compiled inputs: ${inputNodes.map { it.nodeId } - compiledInputs.map { it.id }.toSet()}"
            }
            return
        }

        // The resolve context is looked up at the prompt property path, and anything other than an
        // ExpressionWithColumnsResolveContext is an error.
        val resolveContext = compiledGraph.getResolveContext(
            node.propertyPath(node.introspectionDescriptor.prompt.identity)
        ) as? ExpressionWithColumnsResolveContext
            ?: throw IllegalStateException("Cannot get MagicTransformNode Resolve Context")

        // Only the first component of the compile result, the prompt text, is used.
        val (prompt) = resolveContext.compileExpressionWithColumns(node.prompt.expression)
        val updater: Pair<String, (GraphTransaction) -> Unit> =
            if (action == DesignRunChangeNodeAction.MAGIC_TRANSFORM_NODE_STRUCTURED_OUTPUT) {
            val updatedRequestConfig = requestStructuredOutput(prompt, node)
            "MagicTransformNode fill Structured Output" to node.updateRequestConfig(updatedRequestConfig)
        } else {
            // A null from requestAISQL means nothing changed or generation failed, so the method
            // returns without a commit.
            requestAISQL(compiledInputs, inputNodes, queries, prompt, node)
                ?.let { "MagicTransformNode fill SQL field" to it }
                ?: return
        }

        updates.commitGraphTransactionBuilder(updater.first, updater.second)
    }

    /**
     * Asks GPTManager for an output schema from the prompt; a null column meta becomes an
     * AIException carrying the returned error. The schema is merged into a config converted from
     * the node's current request descriptor.
     */
    private suspend fun requestStructuredOutput(
        prompt: String,
        node: MagicTransformNode
    ): AINodeRequestConfigDescriptor {
        val (error, columnMeta) = gptManager.requestStructuredOutputSchema(prompt, node.apiKey.id)
        if (columnMeta == null) {
            throw AIException.failToExecute("Failed to get column meta, error: $error")
        }

        val requestConfig = node.requestDescriptor.convertRequestDescriptorToAIRequestConfig()
        return columnMeta.updateConfigWithColumnMeta(requestConfig)
    }

    /**
     * Builds input samples, makes sure a structured-output schema exists, asks GPTManager for SQL
     * and result fields, and returns a node update only when the outcome differs from the node's
     * current SQL or fields.
     */
    suspend fun requestAISQL(
        compiledInputs: List<CompiledNode>,
        inputNodes: List<NodeAlias>,
        queries: DesignRunQueryManager,
        prompt: String,
        node: MagicTransformNode
    ): ((GraphTransaction) -> Unit)? {
        val (replacements, systemToHumanMap, inputsData) =
            evaluateInputData(compiledInputs, inputNodes, queries)

        // An empty structuredOutput on the node triggers a fresh schema request, and the true flag
        // marks that this new descriptor must be saved with the SQL.
        val (requestDescriptor, updateRequestDescriptor) =
            if (node.requestDescriptor.structuredOutput.isEmpty()) {
                requestStructuredOutput(prompt, node) to true
            } else node.requestDescriptor to false

        // The schema sent to the model is the structured-output schema of this config, encoded as
        // JSON.
        val aiRequestConfig = requestDescriptor.convertRequestDescriptorToAIRequestConfig()
        val request = RequestWithInputs(
            userPrompt = prompt,
            inputs = inputsData,
            replacements = systemToHumanMap,
            jsonSchema = Json.encodeToString(aiRequestConfig.structuredOutput.schema)
        )
        val (newSql, newResultFields) = gptManager.generateSQL(
            request = request,
            apiKeyId = node.apiKey.id,
            config = aiRequestConfig
        )

        // Either part missing counts as failure: it is logged and null is returned, so no update
        // happens.
        if (newSql == null || newResultFields == null) {
            logger.error { "Generated GPT SQL result is empty" }
            return null
        }

        logger.debug { "GPT Replacements: $systemToHumanMap" }
        // The raw SQL is kept next to the version rewritten with systemToHumanMap, and result
        // field names found in the same map are renamed to their mapped value, while names not in
        // the map stay as returned.
        val processedSql = StringUtils.applySQLReplacements(newSql, systemToHumanMap)
        val processedFields = newResultFields
            .map { resultField ->
                val name = systemToHumanMap[resultField.name]
                if (name != null) resultField.copy(name = name) else resultField
            }

        // Both SQL texts and the replacement list are stored together, so the comparison below
        // sees a change in any of them.
        val newComplexSql = SQLType(newSql, processedSql, replacements, true)
        // When both the SQL and the processed fields equal what the node already holds, null is
        // returned and nothing is committed.
        if (newComplexSql != node.complexSQL || processedFields != node.resultFields) {
            // Each field type goes through FieldTypeUtils.guessPrimitiveType, and anything it
            // cannot map falls back to PrimitiveType.default.
            val fields = processedFields.map { field ->
                FieldDeclaration(
                    name = field.name,
                    type = FieldTypeUtils.guessPrimitiveType(field.type) ?: PrimitiveType.default
                )
            }

            // the descriptor is passed only when it was filled with a freshly requested structured output
            val updatedRequestDescriptor = requestDescriptor.takeIf { updateRequestDescriptor }
            return node.applyNewComplexSQL(newComplexSql, fields, updatedRequestDescriptor)
        }

        return null
    }

    /**
     * Returns the replacement list, the system-to-human name map and one InputData per input,
     * holding each field's name, human type name and sample values as strings.
     */
    private suspend fun evaluateInputData(
        compiledInputs: List<CompiledNode>,
        inputNodes: List<NodeAlias>,
        queries: DesignRunQueryManager,
    ): Triple<List<NodeSQLReplacements>, Map<String, String>, List<InputData>> {
        // zip pairs inputs by position, and the id check below requires compiledInputs to be in
        // the same order as inputNodes; the caller has already made the two lists the same size.
        val inputsInfo = compiledInputs
            .zip(inputNodes)
            .map { (compiledNode, input) ->
                val nodeId = compiledNode.id
                if (nodeId != input.nodeId) throw IllegalArgumentException("compiledInputs are in different order that inputNodes")

                InputInfo(nodeId, input.alias, compiledNode.providedFields)
            }

        val replacements = StringUtils.generateReplacements(inputsInfo)
        val systemToHumanMap = StringUtils.toMap(replacements, inputsInfo)

        // Sample data is fetched once per input node id; if an id repeats, associate keeps the
        // last fetch.
        val tablesData = inputNodes
            .associate {
                val nodeId = it.nodeId
                nodeId to getTableData(queries, nodeId)
            }

        val inputsData = inputsInfo
            .map { input ->
                val data = tablesData[input.nodeId]?.providedCells
                val columns = input.fields.map { f ->
                    GPTColumnMeta(
                        f.name,
                        f.type.humanName,
                        data
                            ?.colById(f.id)
                            ?.values
                            ?.map { it?.toString() ?: "" }
                            ?.toTypedArray()
                            ?: emptyArray()
                    )
                }
                InputData(input.alias, columns)
            }

        return Triple(replacements, systemToHumanMap, inputsData)
    }

    /**
     * Asks the model for an output schema from the compiled prompt, then sets the node's target
     * type, output column name and request config in one committed transaction. A missing resolve
     * context or column meta throws, and nothing here catches it.
     */
    suspend fun updateMagicColumnNodeTypeWithPrompt(
        compiledGraph: CompiledGraph,
        updates: DesignRunUpdateManager,
        node: MagicColumnNode
    ) {
        val resolveContext = compiledGraph.getResolveContext(
            node.propertyPath(node.introspectionDescriptor.prompt.identity)
        ) as? ExpressionWithColumnsResolveContext
            ?: throw IllegalStateException("Cannot get MagicColumnNode Resolve Context")

        val (prompt) = resolveContext.compileExpressionWithColumns(node.prompt.expression)
        val (error, columnMeta) = gptManager.requestStructuredOutputSchema(prompt, node.apiKey.id)
        if (columnMeta == null) {
            throw AIException.failToExecute("Failed to get column meta, error: $error")
        }

        val requestConfig = node.requestDescriptor.convertRequestDescriptorToAIRequestConfig()
        val updatedRequestConfig = columnMeta.updateConfigWithColumnMeta(requestConfig)

        // NameUtils.newName receives the names already taken on the compiled node, the node's
        // current outputColumnName and the name proposed in the column meta.
        val name = NameUtils.newName(
            compiledGraph.nodeById(node.id).takenNameSet(),
            node.outputColumnName,
            columnMeta.name
        )
        // The field type comes straight from the JSON schema returned for the column.
        val type = columnMeta.schema.schema.convertJsonSchemaToFieldType()
        val updater: (GraphTransaction) -> Unit =
            node.updateTargetType(
                targetType = type,
                outputColumnName = name,
                requestDescriptor = updatedRequestConfig
            )

        updates.commitGraphTransactionBuilder("MagicColumnNode fill type with AI prompt", updater)
    }

    /**
     * Primitive and semantic target types are copied onto every conversion without reading data;
     * array and object targets need parent sample data and a resolve context to infer a type per
     * field.
     */
    private suspend fun changeTypeNodeUpdater(
        node: ChangeTypeNode,
        queries: DesignRunQueryManager,
        compiledGraph: CompiledGraph
    ): Pair<String, (GraphTransaction) -> Unit> {
        val evaluateTableData = when (node.targetType) {
            is PrimitiveType, is SemanticType -> false
            else -> true
        }

        val complicatedType = evaluateTableData
        val updateSummary = "ChangeTypeNode types filled"

        if (!complicatedType) {
            val newFieldsToConvert = node.fieldsToConvert.map {
                Conversion(it.fieldToConvert, node.targetType)
            }
            val graphTransaction = node.fillFieldsToConvert(newFieldsToConvert)

            return updateSummary to graphTransaction
        }

        // Parent sample data is fetched before the resolve context, and both are needed by
        // makeFieldsToConvert.
        val tableData = getParentTableData(queries, node)

        val resolveContext = compiledGraph.getResolveContext(
            node.propertyPath(node.introspectionDescriptor.fieldsToConvert.identity)
        )
            ?: throw IllegalStateException("Cannot get ChangeType Resolve Context")

        val newFieldsToConvert = makeFieldsToConvert(
            node,
            resolveContext,
            tableData
        )

        val graphTransaction = node.fillFieldsToConvert(newFieldsToConvert)
        return updateSummary to graphTransaction
    }

    /**
     *
     * @param compilation provides the cached database meta fetcher used to fetch database meta for destination node
     * @param sampleSettings sample settings used when computing the database meta columns.
     * @return a pair containing the update summary and a function to commit the transaction builder for updating the destination node.
     * */
    private fun destinationNodeUpdater(
        compilation: DesignRunCompilationManager,
        sampleSettings: SampleSettings,
        node: DestinationNode,
        connectorMetaRequest: ConnectorMetaRequest,
        newGraph: GraphDeclaration
    ): Pair<String, (GraphTransaction) -> Unit> {
        // Column meta is computed from the connector meta request, the sample settings and the
        // node's connection.
        val databaseMetaCompiler = DatabaseMetaCompiler(compilation.cachedDatabaseMetaFetcher)
        val destinationConnection = node.connection
        val columns = databaseMetaCompiler.databaseMetaColumns(connectorMetaRequest, sampleSettings, destinationConnection)
        val updateSummary = "DestinationNode types filled"

        // Whether the node is a draft in the new graph is passed on to fillTargetFields along with
        // the columns.
        val nodeIsDraft = newGraph.isDraft(node.id)

        return updateSummary to node.fillTargetFields(nodeIsDraft, columns)
    }

    /**
     * Fills the standardize dictionary from parent sample data, resolved at the node's
     * sourceColumn property path; a missing resolve context throws.
     */
    private suspend fun standardizeNodeUpdater(
        queries: DesignRunQueryManager,
        node: StandardizeNode,
        compiledGraph: CompiledGraph
    ): Pair<String, (GraphTransaction) -> Unit> {
        val tableData = getParentTableData(queries, node)
        val resolveContext = compiledGraph.getResolveContext(
            node.propertyPath(node.introspectionDescriptor.sourceColumn.identity)
        )
            ?: throw IllegalStateException("Cannot get StandardizeNode Resolve Context")

        val graphTransaction = node.fillStandardizeNode(tableData, resolveContext)

        return "StandardizeNode fill dictionary" to graphTransaction
    }

    /**
     * Turns the distinct sample values of the pivot source column into column settings. For
     * example, values "a", "b", "a" give columns "a" and "b". If the column is absent from the
     * sample, values are empty and the type is null.
     */
    private suspend fun pivotNodeUpdater(
        queries: DesignRunQueryManager,
        node: PivotNode,
        compiledGraph: CompiledGraph
    ): Pair<String, (GraphTransaction) -> Unit> {
        val tableData = getParentTableData(queries, node)
        val resolveContext = compiledGraph.getResolveContext(
            node.propertyPath(node.introspectionDescriptor.valuesAsColumns.identity)
        ) ?: throw IllegalStateException("Cannot get PivotNode Resolve Context")

        val sourceColumn = node.valuesAsColumns.sourceColumn
        // The source column must resolve in the parent context; it is then looked up in the sample
        // data by its resolved name.
        val column = resolveColumnExpression(resolveContext, sourceColumn.sourceColumn)
            ?: throw IllegalStateException("Field ${sourceColumn.sourceColumn.expression} is not found in parent table")
        val col = tableData.getColumnByName(column.name)

        val colType = col?.fieldInfo?.type
        val values = col?.values.orEmpty().map { it.toString() }.distinct()

        val graphTransaction = node.fillColumns(values, colType)

        return "Process pivot node columns" to graphTransaction
    }

    /**
     * Runs the node's internal SQL over its inputs through the query manager and stores the
     * returned schema; any error message becomes an exception, which updateNode logs.
     */
    private suspend fun sqlNodeUpdater(
        queries: DesignRunQueryManager,
        node: SQLNode
    ): Pair<String, (GraphTransaction) -> Unit> {
        val inputNodes = node.inputNodes
        val internalSQL = node.complexSQL.internalSQL
        val (_, schema, errorMessage) = queries.processSQL(inputNodes, internalSQL)
        val error = errorMessage
        if (error != null) {
            throw IllegalStateException(error)
        }

        val graphTransaction = node.processSQL(schema)

        return "SQLNode schema" to graphTransaction
    }

    /**
     * Builds one Conversion per configured field. Primitive and semantic targets are copied
     * unchanged; array and object targets get a type inferred from the source field and, where
     * possible, refined from sample values.
     */
    private fun makeFieldsToConvert(
        node: ChangeTypeNode,
        resolveContext: ResolveContext,
        tableData: TableData
    ): List<Conversion> {
        return node.fieldsToConvert.map { conversion ->
            val fieldToConvert = conversion.fieldToConvert

            if (node.targetType is PrimitiveType || node.targetType is SemanticType) {
                Conversion(fieldToConvert, node.targetType)
            } else {
                val col = resolveColumnExpression(resolveContext, fieldToConvert)
                    ?: throw IllegalStateException("Field $fieldToConvert is not found in parent table")
                val fieldType = col.type

                // Array targets use ToArrayFunction's inferred return type for the source field
                // type, object targets use ToObjectFunction's inference from the column, and any
                // other target class throws.
                val type = when (val targetType = node.targetType) {
                    is ArrayType -> ToArrayFunction.inferReturnType(listOf(fieldType)) as FieldType
                    is ObjectType -> ToObjectFunction.inferReturnTypeByField(col) as FieldType
                    else -> throw IllegalStateException("Unsupported type: $targetType")
                }

                // Only string, object or array source fields are refined from raw values; if the
                // column is absent from the sample or the guess yields null, the inferred type is
                // kept.
                if (fieldType == PrimitiveType.String || fieldType is ObjectType || fieldType is ArrayType) {
                    val columnByName = tableData.getColumnByName(col.name)
                    columnByName?.values
                        ?.let { guessTypeByRawValues(type, it) }
                        ?.let { Conversion(fieldToConvert, it) }
                        ?: Conversion(fieldToConvert, type)
                } else
                    Conversion(fieldToConvert, type)

            }
        }
    }

    /**
     * Starts from a probe for the candidate type, using the generic array or object probe for the
     * empty array and object types, feeds every value as a string with nulls passed as null, and
     * returns the type of the probe left at the end, or null when none remains.
     */
    private fun guessTypeByRawValues(
        fieldType: FieldType,
        data: List<Any?>
    ): FieldType? {
        val startingProbe: TypeProbe = when (fieldType) {
            ArrayType.nullArray -> ArrayProbe
            ObjectType.empty -> ObjectProbe
            else -> typeAsProbe(fieldType)
        }
        val guesser = TypeGuesserState(arrayOf(startingProbe), true)
        data.forEach { value -> guesser.probes(value?.toString()) }
        return guesser.currentProbe()?.type
    }

    private companion object {
        /**
         * Shared logger for all log calls in the class.
         */
        val logger = KotlinLogging.logger {}
    }
}
