/*
 * Builds a JSON-object SQL expression from the fields that a nest-object node selects. Each field
 * is looked up by name in the resolve table, and fields that are not found are skipped. Each key
 * is the logical name taken from the physical schema, or the resolved name when the schema has no
 * entry for it.
 */
package ai.garrovio.backend.dataflow.processing.expression

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.graph.declared.nodes.DeclaredNestObjectNode

fun nestColumn(
    physicalSchema: PhysicalTableSchema,
    node: DeclaredNestObjectNode,
    resolveTable: ResolveTable,
    expressionCompiler: ExpressionCompiler,
): Expression {
    // Only non-preview fields are mapped; if two share a systemName, associate keeps the last one.
    val physicalToLogical = physicalSchema.nonPreviewFields.associate { it.systemName to it.name }
    val input = node.fieldsToNest.mapNotNull {
        val resolveItem = resolveTable.sourceFieldsMap[it.name] ?: return@mapNotNull null
        val s = physicalToLogical.get(resolveItem.name) ?: resolveItem.name
        stringLiteral(s) to resolveItem.column
    }
    val newColumn = expressionCompiler.functionProvider.jsonObject(input)
    return newColumn
}
