/*
 * Extension helpers for dataflow processing: registering compiled fields as table columns,
 * attaching SQL loggers that carry JSON context to transactions, describing a file path as a local
 * destination, and building a resolve table from a physical schema. The functions share no state
 * and can be called in any order.
 */
package ai.garrovio.backend.dataflow.processing.common

import ai.garrovio.backend.common.tools.files.extension
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.ColumnSet
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.VarCharColumnType
import ai.garrovio.backend.db.common.sqlBuilder.connection.IdentifierManager
import ai.garrovio.backend.db.common.sqlBuilder.connection.SqlLogger
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.introspection.kind.enums.ExtensionType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.api.run.LocalDestinationMeta
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.types.graph.field.CompiledField
import io.github.oshai.kotlinlogging.KLogger
import java.io.File
import kotlinx.io.files.Path
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun List<CompiledField>.registerColumns(table: Table, identifierManager: IdentifierManager) {
    for (compiledField in this) {
        val name = compiledField.name
        // Each field is registered under its quoted identifier and its raw name; when the field
        // type has no column mapping, the column falls back to nullable varchar.
        table.registerColumn(
            identifierManager.quoteTokenIfPossible(name),
            name,
            exprTypeToColumnType(compiledField.type, true)
                ?: VarCharColumnType.nullable
        )
    }
}

fun Transaction.addNodeLogger(
    logger: KLogger,
    node: Node,
    serializer: Json
) {
    // Loggers are attached only when info logging is on, so otherwise the node is never serialized
    // here.
    if (logger.isInfoEnabled()) {
        this.registerLogger(SqlLogger(logger) {
            serializer.encodeToString<Node>(node)
        })
    }
}

fun Transaction.addGraphLogger(
    logger: KLogger,
    graphDeclaration: GraphDeclaration,
    serializer: Json
) {
    if (logger.isInfoEnabled()) {
        this.registerLogger(SqlLogger(logger) {
            serializer.encodeToString<GraphDeclaration>(
                graphDeclaration
            )
        })
    }
}

fun Path.toLocalDestinationMeta(): LocalDestinationMeta {
    // A path without a separator gives an empty parent; otherwise the parent gets a trailing
    // slash, e.g. out/data.csv gives out/ on a platform using /.
    val parentPath = this.toString()
        .let { if (File.separator in it) this.parent?.toString() ?: "" else "" }
        .let {
            if (it.isNotBlank() && !it.endsWith(File.separator)) "$it/" else it
        }

    return LocalDestinationMeta(
        path = parentPath,
        filename = this.name,
        type = ExtensionType.valueOf(this.extension.uppercase())
    )
}

fun String.toLocalDestinationMeta() = Path(this).toLocalDestinationMeta()

fun buildResolveTable(
    physicalSchema: PhysicalTableSchema,
    table: ColumnSet
): ResolveTable = ResolveTableBuilder.build(
    sourceFieldNames = physicalSchema.nonPreviewFieldNames,
    sourceColumns = table.filterOutIdColumns()
)
