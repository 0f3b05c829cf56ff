package ai.garrovio.expressions.parser.domain.columns

import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.types.graph.field.CompiledField

/** A text with columns checked: the text, the columns it names (each once, in order) and its errors. */
data class CompiledExpressionWithColumns(
    val expression: String,
    val columns: List<CompiledField>,
    val errors: List<String>,
)

/**
 * The context of a text naming columns in braces, as AI prompts do: `Summarize {Review} in {Language}`.
 * `{{` and `}}` stand for braces.
 */
class ExpressionWithColumnsResolveContext(
    columns: List<CompiledField>,
    functionTable: FunctionTable,
) : ResolveContext(columns, functionTable) {

    fun compileExpressionWithColumns(text: String): CompiledExpressionWithColumns {
        val used = LinkedHashMap<String, CompiledField>()
        val errors = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                (c == '{' || c == '}') && text.getOrNull(i + 1) == c -> i += 2
                c == '{' -> {
                    val end = text.indexOf('}', i + 1)
                    if (end < 0) {
                        errors += "Unclosed '{' at position ${i + 1}"
                        break
                    }
                    val name = text.substring(i + 1, end).trim()
                    val column = column(name)
                    if (column == null) errors += "Unknown column '$name'" else used.putIfAbsent(column.name, column)
                    i = end + 1
                }
                else -> i++
            }
        }
        return CompiledExpressionWithColumns(text, used.values.toList(), errors)
    }
}
