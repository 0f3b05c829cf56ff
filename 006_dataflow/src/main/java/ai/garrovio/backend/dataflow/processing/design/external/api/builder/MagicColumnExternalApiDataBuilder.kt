/*
 * Prepares everything needed to fill an AI-generated column over table rows. build gathers the
 * node's dictionary and the parent table's data, then hands off to
 * buildMagicColumnNodeRowProcessor, which calls evaluateColumnType to settle the column's name,
 * type and request config. The type comes from the node itself, from manually declared fields, or
 * from a structured output schema requested through the GPT manager. The result pairs a deferred
 * graph update with a GPT row processor built from the same type and config, so stored metadata
 * and produced values agree.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.update.getParentTableData
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.external.calls.converter.convertRequestDescriptorToAIRequestConfig
import ai.garrovio.external.calls.converter.updateConfigWithColumnMeta
import ai.garrovio.external.calls.processors.row.GPTRowProcessor
import ai.garrovio.external.calls.processors.row.RowProcessor
import ai.garrovio.gpt.GPTManager
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.graph.nodes.MagicColumnNode
import ai.garrovio.graph.nodes.descriptors.AINodeRequestConfigDescriptor
import ai.garrovio.graph.nodes.dictionary.DataForExternalCalls
import ai.garrovio.tools.tools.NameUtils
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.element.convertJsonSchemaToFieldType

import kotlinx.coroutines.flow.FlowCollector

class MagicColumnExternalApiDataBuilder(private val gptManager: GPTManager) :
    ExternalApiDataBuilder<DeclaredMagicColumnNode> {

    override suspend fun build(
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        node: DeclaredMagicColumnNode,
        updateMode: UpdateMode,
        handler: FlowCollector<RowReceivedEvent>
    ): ExternalApiDataBundle {
        // An empty dictionary has an empty mapping, which later forces the column info to be
        // recomputed.
        val dictionary = stateController.graphMemory.dictionaryByNodeIdOrEmpty(node.id)

        val declaration = node.declaration

        val tableData = queries.getParentTableData(declaration)
        val data = prepareExternalApiDataWithParent(
            tableData = tableData,
            compiledGraph = stateController.compiledGraph,
            graphMemory = stateController.graphMemory,
            updateMode = updateMode,
            declaredNode = node,
            flow = handler,
        )

        // Names already in use, so a name suggested by the model is checked against them.
        val takenNames = node.takenNameSet()
        val (updateTransaction, rowProcessor) = buildMagicColumnNodeRowProcessor(
            node = declaration,
            data = data,
            dictionary = dictionary,
            takenNames = takenNames
        )
        return ExternalApiDataBundle(
            graphTransaction = updateTransaction,
            rowProcessor = rowProcessor,
            dataForExternalCalls = data
        )
    }


    private suspend fun buildMagicColumnNodeRowProcessor(
        node: MagicColumnNode,
        data: DataForExternalCalls,
        dictionary: NodeDictionary,
        takenNames: Set<String>
    ): Pair<(GraphTransaction) -> Unit, RowProcessor> {
        // Only the third component, the fields the prompt reads, is needed here.
        val (_, _, usedFields) = data

        // called when we didn't update the mapping to know if we can skip the update or not
        val updateNewColumnInfo = !(dictionary.isUpToDate(usedFields.map { it.name }) && dictionary.mapping.isNotEmpty())

        // Column info is kept only when the dictionary is up to date for the used field names and
        // its mapping is non-empty; a fresh node with an empty mapping always recomputes.
        val newOutputColumnName = node.outputColumnName
        val prompt = node.prompt.expression

        val (outputColumnName, fieldType, updatedRequestDescriptor) = evaluateColumnType(
            updateNewColumnInfo,
            newOutputColumnName,
            node,
            prompt,
            takenNames
        )

        // The update is a function for a later GraphTransaction, not applied here; the row index
        // is clamped, so a first row index of 5 gives 4 and 0 gives 0 rather than -1.
        val update =
            node.updateTargetType(
                indexOfTheRowUpdated = maxOf(data.firstRowIndex() - 1, 0),
                targetType = fieldType,
                outputColumnName = outputColumnName,
                requestDescriptor = updatedRequestDescriptor,
            )
        // Uses the same fieldType and descriptor that go into the graph update.
        val rowProcessor = GPTRowProcessor(
            prompt = prompt,
            usedFields = usedFields,
            gptManager = gptManager,
            fieldType = fieldType,
            apiKeyId = node.apiKey.id,
            requestConfig = updatedRequestDescriptor.convertRequestDescriptorToAIRequestConfig(),
        )
        return Pair(update, rowProcessor)
    }

    private suspend fun evaluateColumnType(
        updateNewColumnInfo: Boolean,
        newOutputColumnName: String,
        node: MagicColumnNode,
        prompt: String,
        takenNames: Set<String>
    ): Triple<String, FieldType, AINodeRequestConfigDescriptor?> {
        val requestConfigDescriptor = node.requestDescriptor
        // Every when branch assigns both lateinit values before the return reads them.
        lateinit var outputColumnName: String
        lateinit var finalFieldType: FieldType
        var finalRequestConfigDescriptor: AINodeRequestConfigDescriptor? = null


        // Branch order matters: the skip case and manual fields are checked before the only branch
        // that makes a model request.
        when {
            !updateNewColumnInfo -> {
                // if we can skip the update we just take the old one
                outputColumnName = newOutputColumnName
                finalFieldType = node.targetType
                finalRequestConfigDescriptor = requestConfigDescriptor
            }

            node.manualFieldsUsed() -> {
                outputColumnName = newOutputColumnName
                finalFieldType = node.manualFieldsToObjectType()
                finalRequestConfigDescriptor = requestConfigDescriptor
            }

            else -> {
                val apiKeyId = node.apiKey.id

                // Only the second element of the returned pair, the column metadata, is used.
                val aiColumnMeta = gptManager.requestStructuredOutputSchema(
                    prompt, apiKeyId
                ).second

                // With no metadata, the configured name and descriptor stay and the type falls
                // back to PrimitiveType.default.
                if (aiColumnMeta == null) {
                    outputColumnName = newOutputColumnName
                    finalFieldType = PrimitiveType.default
                    finalRequestConfigDescriptor = requestConfigDescriptor
                } else {
                    val mapResponseOutput = aiColumnMeta.schema.schema.convertJsonSchemaToFieldType()
                    val updatedRequestConfigDescriptor = requestConfigDescriptor

                    // The new name is chosen from the current output name and the model's
                    // suggested name, given the names already taken.
                    outputColumnName = NameUtils.newName(
                        takenNames,
                        node.outputColumnName,
                        aiColumnMeta.name
                    )
                    finalFieldType = mapResponseOutput
                    // The stored descriptor is rebuilt by applying the model's column metadata to
                    // the converted request config.
                    finalRequestConfigDescriptor = aiColumnMeta.updateConfigWithColumnMeta(
                        updatedRequestConfigDescriptor.convertRequestDescriptorToAIRequestConfig()
                    )
                }
            }
        }
        return Triple(outputColumnName, finalFieldType, finalRequestConfigDescriptor)
    }


}
