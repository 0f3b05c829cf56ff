package ai.garrovio.graph.declared

import ai.garrovio.expressions.declared.DeclaredColumnReferenceExpression
import ai.garrovio.expressions.declared.DeclaredValueExpression
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.NodeId

/** An order of a node's rows, and the node that set it. */
data class DeclaredSortBy(
    val declaration: CompiledSortBy,
    val sourceNodeId: NodeId,
)

/**
 * A column a node adds or replaces: [newField] computed by [value], put after the [putAt]-th input column
 * (first when null or 0), or, when [overwrite], in place of the input column [replacedFieldName].
 */
data class CompiledNewField(
    val newField: CompiledField?,
    val value: DeclaredValueExpression?,
    val putAt: Int? = null,
    val replacedFieldName: String? = null,
) {
    val overwrite: Boolean get() = replacedFieldName != null
}

/** The system names of an input of a node's SQL, checked against the compiled input [nodeId]. */
data class CompiledSQLReplacements(
    val nodeId: NodeId,
    val nodeSystemName: String,
    val systemToHuman: Map<String, String>,
)

/** A node's SQL written with system names ([internalSQL]), and what the names stand for. */
data class CompiledSQL(
    val internalSQL: String,
    val replacements: List<CompiledSQLReplacements>,
)

/** The column [sourceColumn] and the [values] it holds, each a column (named after the value) of a pivot. */
data class DeclaredColumnValues(
    val sourceColumn: DeclaredColumnReferenceExpression,
    val values: List<CompiledField>,
)
