package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.common.NodeQueryManager
import ai.garrovio.backend.dataflow.processing.common.buildResolveTable
import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.alias
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithNull
import ai.garrovio.backend.db.common.sqlBuilder.setupNewSystemRowNumberForSourceColumns
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.graph.declared.nodes.DeclaredJoinNode
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

@Suppress("LargeClass")
class DesignNodeQueryManager : NodeQueryManager() {

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    private fun executeJoinNode(
        sourcesInfo: Sequence<SourceInfo>,
        node: DeclaredJoinNode,
        nodeTable: Table,
        expressionCompiler: ExpressionCompiler,
        flowSettings: FlowSettings
    ): Sequence<DesignDBInsertStatement> {

        val (_, _, main, _, _, mainPhysicalSchema) = sourcesInfo.first()
        val mainTable = main.alias("main")
        val mainResolveTable = mainPhysicalSchema.buildResolveTable(mainTable)

        val (_, _, joining, _, _, joiningPhysicalSchema) = sourcesInfo.last()
        val joiningTable = joining.alias("joining")
        val joiningResolveTable = joiningPhysicalSchema.buildResolveTable(joiningTable)

        val joinColumns = node.joiningTable.joinColumns.map { (main, joining) ->
            val (mainColumn, mainAggregations) = expressionCompiler.toSqlExpression(
                mainResolveTable,
                mainTable,
                main.parsedExpression ?: TypedEmpty,
                flowSettings
            )
            if (mainAggregations.isNotEmpty()) logger.error { "Aggregations not supported in Join" }
            val (joiningColumn, joiningAggregations) = expressionCompiler.toSqlExpression(
                joiningResolveTable,
                joiningTable,
                joining.parsedExpression ?: TypedEmpty,
                flowSettings
            )
            if (joiningAggregations.isNotEmpty()) logger.error { "Aggregations not supported in Join" }
            mainColumn to joiningColumn
        }

        val mainToColumn = mainTable.columns.associateBy { it.physicalName }
        val joiningToColumn = joiningTable.columns.associateBy { it.physicalName }

        val mainLogicalToColumn = mainPhysicalSchema.nonPreviewFields.associate { it.name to mainToColumn[it.systemName] }
        val joiningLogicalToColumn = joiningPhysicalSchema.nonPreviewFields.associate { it.name to joiningToColumn[it.systemName] }

        val systemRowIdColumn = when (node.joiningTable.joinKind) {
            JoinKind.RIGHT -> joiningPhysicalSchema.getSystemRowIdColumn(joiningLogicalToColumn)
            else -> mainPhysicalSchema.getSystemRowIdColumn(mainLogicalToColumn)
        }

        val destinationColumns = buildList {
            systemRowIdColumn?.let { add(it) }
            addAll(
                node.previewFields.mapNotNull { field ->
                    val oldName = field.oldName
                    val oldCol = if (field.firstTableNodeId() == node.mainTable.referenceId) {
                        mainPhysicalSchema.nonPreviewFields.find { it.name == oldName }?.let { mainLogicalToColumn[oldName] }
                    } else {
                        joiningPhysicalSchema.nonPreviewFields.find { it.name == oldName }?.let { joiningLogicalToColumn[oldName] }
                    }
                    oldCol
                }
            )
        }

        val toSelect =
            destinationColumns.setupNewSystemRowNumberForSourceColumns(
                systemRowIdColumn?.let { listOf(OrderWithNull.fromColumn(it)) } ?: emptyList()
            )

        val query = when (node.joiningTable.joinKind) {
            JoinKind.FULL -> DBDesignQueries.fullJoin(mainTable, joiningTable, joinColumns, toSelect, nodeTable)
            else -> mainTable.join(
                joiningTable, node.joiningTable.joinKind, *joinColumns.toTypedArray()
            )
                .addMetaAndSelect(toSelect)
        }
            .limit(flowSettings.sample().samplingSizeOrDefault)

        return sequenceOf(
            DesignDBInsertStatement(
                nodeTable,
                query
            )
        )
    }


    private fun PhysicalTableSchema.getSystemRowIdColumn(logicalToColumn: Map<String, Column?>) =
        requireNotNull(nonPreviewFields.find { it.systemName == "SYSTEM_ROW_ID" }) {
            "System row id column not found in main table"
        }.let { logicalToColumn[it.name] }


    private fun executeMaterializedNode(sourceInfo: SourceInfo, nodeTable: Table): Sequence<DesignDBInsertStatement> {
        val (_, _, source, sourceColumns) = sourceInfo

        val query = source.addMetaAndSelect(sourceColumns)
        return sequenceOf(
            DesignDBInsertStatement(
                nodeTable,
                query
            )
        )
    }

}
