package ai.garrovio.graph.expressions.graph.context

import ai.garrovio.expressions.declared.DeclaredColumnReferenceExpression
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.graph.nodes.ColumnExpression
import ai.garrovio.types.graph.field.CompiledField

/** The column of [context] that [column] names, or null when it names none. */
fun resolveColumnExpression(context: ResolveContext, column: ColumnExpression): CompiledField? =
    resolveColumnExpression(context, column.expression)

/** The column of [context] that the text [column] (a name, quoted when needed) names, or null. */
fun resolveColumnExpression(context: ResolveContext, column: String): CompiledField? {
    val reference = DeclaredColumnReferenceExpression.compile(column, context)
    if (reference.parsedExpression == null || reference.errors.isNotEmpty()) return null
    return context.column(reference.name)
}
