/*
 * Turns a magic-column node into a sequence of database statements that fill the node's table from
 * its source rows joined with the node dictionary. When the dictionary has no mapping, or its view
 * query cannot be built, it returns simpler fallback statements instead. Otherwise the sequence
 * runs the dictionary view query, then the insert that reads from that join, then drops the
 * materialized view named by the dictionary id, and the insert relies on the view existing. The
 * raw-result path lets the join query compute the destination columns itself, while the other path
 * unnests fields out of the JSON output column before inserting.
 */
package ai.garrovio.backend.dataflow.processing.design.executors

import ai.garrovio.backend.dataflow.processing.design.db.AppDBStatement
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBRawStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.JoinNodeWithDictionaryQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.NodeDictionaryViewQueryBuilder
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.buildUnnestJsonDictionaryFieldsQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.declareColumn
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.emptyNodeDictionaryQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.jsonUnnestFieldsQuery
import ai.garrovio.backend.dataflow.processing.design.executors.querybuilder.updateExistingNodeFieldsQuery
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.JsonColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.DropMaterializedViewQuery
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

internal fun executeMagicColumnNode(
    sourceInfo: SourceInfo,
    node: DeclaredMagicColumnNode,
    nodeTable: Table,
    nodeDictionary: NodeDictionary?,
    expressionCompiler: ExpressionCompiler,
    flowSettings: FlowSettings
): Sequence<AppDBStatement> =
    with(sourceInfo) {
        val useRawResponse = node.saveRawResponse
        val mergeExistingColumns = node.mergeExistingColumns
        // A null dictionary and an empty mapping both end here, so the code below can treat the
        // dictionary as present and non-empty.
        if (nodeDictionary?.mapping.isNullOrEmpty()){
            return emptyNodeDictionaryQuery(node.unnestFields, mergeExistingColumns, physicalSchema, sourceColumns, nodeTable, aliased)
        }
        val nodeDictionaryBuilder = NodeDictionaryViewQueryBuilder(nodeDictionary, node, expressionCompiler, flowSettings, sourceColumns)
        // A null from build() counts as no dictionary values: the error is logged and source rows
        // are inserted with the output columns left empty.
        val nodeDictionaryQuery = nodeDictionaryBuilder.build() ?: run {
            logger.error { "No dictionary values provided for ${node.declaration.logName()}" }
            return sequenceOf(DBDesignQueries.insertStatementWithEmptyColumns(nodeTable, sourceColumns, aliased))
        }
        val joinQueryWithDictionaryBuilder = JoinNodeWithDictionaryQueryBuilder(
            nodeDictionary,
            node,
            expressionCompiler,
            flowSettings,
            sourceColumns,
            aliased,
        )
        // Id columns are excluded, so the insert targets only the data columns.
        val destinationColumns = nodeTable.filterOutIdColumns()
        // In raw-result mode the builder receives the destination columns, which also stops it
        // from passing the single output field name to the join query.
        if (node.useRawResult()) {
            val joinQueryWithDictionary = joinQueryWithDictionaryBuilder
                .withCalculatedColumns(destinationColumns)
                .build()
            return sequenceOf(
                DesignDBRawStatement(
                    nodeDictionaryQuery
                ),
                DesignDBInsertStatement(
                    nodeTable,
                    joinQueryWithDictionary
                ),
                DesignDBRawStatement(DropMaterializedViewQuery(nodeDictionaryQuery.dictionaryId))
            )
        }
        val joinQueryWithDictionary = joinQueryWithDictionaryBuilder.build()

        // The node's output field is declared as a JSON column on the aliased source, and the
        // unnest expressions read their values from it.
        val rawField = declareColumn(aliased, node.outputField, JsonColumnType())
        val insertParameters = jsonUnnestFieldsQuery(node.unnestFields, expressionCompiler.functionProvider, rawField, rawField.columnType.type)
        // When merging, existing and new fields are split by updateExistingNodeFieldsQuery against
        // the physical schema; otherwise every source column is kept and each unnest expression
        // becomes a new field.
        val (existingFields, newFields) = if(mergeExistingColumns) {
            updateExistingNodeFieldsQuery(insertParameters, physicalSchema, sourceColumns)
        } else {
            sourceColumns to insertParameters.values.map { it.expression }
        }
        // Select order is existing fields, then the raw JSON column only when saveRawResponse is
        // set, then the new fields.
        val selectParameters = buildList {
            addAll(existingFields)
            if (useRawResponse) {
                add(rawField)
            }
            addAll(newFields)
        }
        val insertJsonQuery = buildUnnestJsonDictionaryFieldsQuery(
            destinationColumns,
            selectParameters,
            aliased,
            joinQueryWithDictionary
        ) ?: return emptySequence()
        return sequenceOf(
            DesignDBRawStatement(
                nodeDictionaryQuery
            ),
            DesignDBInsertStatement(
                nodeTable,
                insertJsonQuery
            ),
            DesignDBRawStatement(DropMaterializedViewQuery(nodeDictionaryQuery.dictionaryId))
        )

    }
