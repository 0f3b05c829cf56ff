package ai.garrovio.expressions.resolve

import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.graph.values.Value
import ai.garrovio.expressions.language.main.GarrovioExpression
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.expressions.parser.ExpressionParseException
import ai.garrovio.expressions.parser.ExpressionParser
import ai.garrovio.types.graph.field.CompiledField

/** An expression typed against a [ResolveContext]: the typed tree, null when the text does not parse, and its errors. */
data class ResolvedExpression(
    val expression: TypedGarrovioExpression?,
    val errors: List<String>,
)

/**
 * What an expression of a node can refer to: the [columns] of its input, the [targetColumns] of its
 * target table (`target.x`), the flow's parameters (`flow.x`) and the functions of [functionTable].
 */
open class ResolveContext(
    val columns: List<CompiledField>,
    val functionTable: FunctionTable,
    val targetColumns: List<CompiledField> = emptyList(),
    val flowParameters: Map<String, Value> = emptyMap(),
) {
    /** The column written [name]: by its exact name, else the only one equal ignoring case. */
    fun column(name: String): CompiledField? = columns.findByName(name)

    fun targetColumn(name: String): CompiledField? = targetColumns.findByName(name)

    private fun List<CompiledField>.findByName(name: String): CompiledField? =
        firstOrNull { it.name == name } ?: filter { it.name.equals(name, ignoreCase = true) }.singleOrNull()

    /** Parses [text] and types it; a syntax error is returned as the only error. */
    fun compileExpression(text: String): ResolvedExpression {
        val parsed = try {
            ExpressionParser.parse(text)
        } catch (e: ExpressionParseException) {
            return ResolvedExpression(null, listOf(e.message ?: "Syntax error"))
        }
        return resolve(parsed)
    }

    /** Types [expression] (names of functions and enum values made canonical on the way). */
    fun resolve(expression: GarrovioExpression): ResolvedExpression = TypeResolver(this).resolve(expression)
}
