/*
 * Builds a JoinWithDictionaryQuery that joins a node's source table with its dictionary columns.
 * Optional filter, calculated columns and status field are set through chainable methods that
 * change the builder's own state and return it, so they must be called before build(). Dictionary
 * column names are resolved against the source columns by logical name.
 */
package ai.garrovio.backend.dataflow.processing.design.executors.querybuilder

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.JoinWithDictionaryQuery
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.flow.NodeDictionary
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings

import io.github.oshai.kotlinlogging.KotlinLogging

data class JoinNodeWithDictionaryQueryBuilder(
    private val nodeDictionary: NodeDictionary,
    private val node: DeclaredExternalCallsNode,
    private val expressionCompiler: ExpressionCompiler,
    private val flowSettings: FlowSettings,
    private val sourceColumns: List<Column>,
    private val sourceTable: TableReference
){
    /**
     * Null or false in these fields means the option was not set; build() then passes null, an
     * empty list or the output field name.
     */
    private var filterExpression: Expression? = null
    private var calculatedColumns: List<Column>? = null
    private var statusField: CompiledField? = null
    private var generateColumnName: Boolean = false


    /**
     * A null argument keeps any filter set earlier rather than clearing it.
     */
    fun withFilter(filterExpression: Expression?) = also {
        if(filterExpression != null){
            this.filterExpression = filterExpression
        }
    }
    /**
     * Setting calculated columns also makes build() pass null instead of the output field name.
     */
    fun withCalculatedColumns(calculatedColumns: List<Column>) = also{
        this.calculatedColumns = calculatedColumns
        generateColumnName = true
    }
    fun withStatusField(statusField: CompiledField?) = also {
        if (statusField != null) {
            this.statusField = statusField
        }
    }

    /**
     * sourceTable must be a Table when build() runs, otherwise the cast throws ClassCastException.
     */
    fun build() = JoinWithDictionaryQuery(
        sourceColumns,
        sourceTable as Table,
        columns(nodeDictionary, sourceColumns),
        true,
        node.outputField.type,
        calculatedColumns ?: emptyList(),
        if(!generateColumnName)
            node.outputField.name
        else null,
        filterExpression,
        statusField?.name,
        nodeDictionary.nodeId.id
    )

    /**
     * Each dictionary column name takes the first source column with the same logical name; names
     * with no match are logged and dropped, so dictionary columns [a, b] with only a in the source
     * give [a].
     */
    private fun columns(nodeDictionary:NodeDictionary, sourceColumns: List<Column>): List<Column> =
        nodeDictionary.columns
            .mapNotNull { originalColumn ->
                val column = sourceColumns
                    .firstOrNull { it.logicalName == originalColumn }
                if (column == null) {
                    logger.error { "Column $originalColumn mentioned in the dictionary not found in the input table." }
                }
                column
            }

    private companion object {
            private val logger = KotlinLogging.logger {}
    }
}
