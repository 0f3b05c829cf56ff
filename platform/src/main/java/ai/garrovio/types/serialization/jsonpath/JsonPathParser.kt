package ai.garrovio.types.serialization.jsonpath

import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.BinaryOperationKind
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.expression.language.Geq
import ai.garrovio.types.graph.expression.language.Gt
import ai.garrovio.types.graph.expression.language.Leq
import ai.garrovio.types.graph.expression.language.Lt
import ai.garrovio.types.graph.expression.language.Neq
import ai.garrovio.types.graph.expression.language.Not
import ai.garrovio.types.graph.expression.language.Or

/** A JSON path that does not parse; [position] is 0-based. */
class JsonPathParseException(message: String, val position: Int) : IllegalArgumentException("$message at position ${position + 1}")

/**
 * The parser of JSON paths: `$`, `.name`, `['name']`, `.*`, `[*]`, `[1]`, `[-1]`, `[0,2]`,
 * `[1:3]`, `[::2]`, `..name`, and filters `[?(@.price > 10 && @.tag == 'a')]` with `==` `!=` `<`
 * `<=` `>` `>=` `&&` `||` `!` over `@`, `$`, numbers, strings, `true`, `false` and `null`.
 * A path may leave out the leading `$` (`items[0]`).
 */
object JsonPathParser {

    fun parse(text: String): MainRoot {
        val parser = Parser(text.trim())
        return parser.path()
    }

    private class Parser(private val text: String) {
        private var i = 0

        private fun peek(offset: Int = 0): Char? = text.getOrNull(i + offset)

        private fun skipSpaces() {
            while (peek()?.isWhitespace() == true) i++
        }

        private fun fail(message: String): Nothing = throw JsonPathParseException(message, i)

        private fun expect(c: Char) {
            skipSpaces()
            if (peek() != c) fail("Expected '$c'")
            i++
        }

        fun path(): MainRoot {
            if (peek() == '$') i++
            else if (text.isNotEmpty() && peek() != '.' && peek() != '[') {
                // a leading property without `$.`
                return MainRoot(steps(first = OneProperty(name())).also { if (i < text.length) fail("Unexpected '${peek()}'") })
            }
            val steps = steps(first = null)
            if (i < text.length) fail("Unexpected '${peek()}'")
            return MainRoot(steps)
        }

        /** The chain of steps from here, [first] already read; null when there is none. */
        private fun steps(first: JsonPath?): JsonPath? {
            val list = mutableListOf<JsonPath>()
            first?.let(list::add)
            while (true) {
                val step = step() ?: break
                list += step
            }
            return list.foldRight(null as JsonPath?) { step, next -> Access(step, next) }
        }

        private fun step(): JsonPath? = when {
            peek() == '.' && peek(1) == '.' -> {
                i += 2
                Recursive(
                    when {
                        peek() == '*' -> { i++; AllProperties }
                        peek() == '[' -> bracket()
                        else -> OneProperty(name())
                    }
                )
            }
            peek() == '.' -> {
                i++
                if (peek() == '*') { i++; AllProperties } else OneProperty(name())
            }
            peek() == '[' -> bracket()
            else -> null
        }

        private fun name(): String {
            val start = i
            while (peek()?.let { it.isLetterOrDigit() || it == '_' || it == '-' || it == '$' } == true) i++
            if (start == i) fail("Expected a property name")
            return text.substring(start, i)
        }

        private fun bracket(): JsonPath {
            expect('[')
            skipSpaces()
            val result = when {
                peek() == '*' -> { i++; ArrayWhole }
                peek() == '\'' || peek() == '"' -> OneProperty(string(), isString = true)
                peek() == '?' -> {
                    i++
                    expect('(')
                    ArrayFiltered(or()).also { expect(')') }
                }
                else -> indexes()
            }
            expect(']')
            return result
        }

        private fun indexes(): JsonPath {
            val first = integerOrNull()
            skipSpaces()
            return when (peek()) {
                ':' -> {
                    i++
                    val end = integerOrNull()
                    skipSpaces()
                    val step = if (peek() == ':') { i++; integerOrNull() } else null
                    ArraySlice(first?.toInt(), end?.toInt(), step?.toInt())
                }
                ',' -> {
                    val values = mutableListOf(first?.toInt() ?: fail("Expected an index"))
                    while (peek() == ',') {
                        i++
                        values += integerOrNull()?.toInt() ?: fail("Expected an index")
                        skipSpaces()
                    }
                    ArraySubset(values)
                }
                else -> ArrayElement(first?.toInt() ?: fail("Expected an index, '*', a name or a filter"))
            }
        }

        private fun integerOrNull(): Long? {
            skipSpaces()
            val start = i
            if (peek() == '-') i++
            while (peek()?.isDigit() == true) i++
            return text.substring(start, i).toLongOrNull().also { if (it == null) i = start }
        }

        private fun string(): String {
            val quote = text[i++]
            val value = StringBuilder()
            while (true) {
                val c = peek() ?: fail("Unclosed $quote")
                i++
                when (c) {
                    quote -> return value.toString()
                    '\\' -> value.append(peek() ?: fail("Unclosed $quote")).also { i++ }
                    else -> value.append(c)
                }
            }
        }

        private fun or(): JsonPath = binary(::and, "||" to Or)

        private fun and(): JsonPath = binary(::comparison, "&&" to And)

        private fun binary(operand: () -> JsonPath, operator: Pair<String, BinaryOperationKind>): JsonPath {
            var left = operand()
            while (true) {
                skipSpaces()
                if (!text.startsWith(operator.first, i)) return left
                i += operator.first.length
                left = JsonBinaryOperation(operator.second, left, operand())
            }
        }

        private fun comparison(): JsonPath {
            val left = unary()
            skipSpaces()
            val operator = comparisons.firstOrNull { text.startsWith(it.first, i) } ?: return left
            i += operator.first.length
            return JsonBinaryOperation(operator.second, left, unary())
        }

        private fun unary(): JsonPath {
            skipSpaces()
            return when {
                peek() == '!' -> { i++; JsonUnaryOperation(Not, unary()) }
                peek() == '(' -> { i++; or().also { expect(')') } }
                peek() == '@' -> { i++; LocalRoot(steps(first = null)) }
                peek() == '$' -> { i++; GlobalRoot(steps(first = null)) }
                peek() == '\'' || peek() == '"' -> StringValue(string())
                peek() == '-' || peek()?.isDigit() == true -> IntValue(integerOrNull() ?: fail("Expected a number"))
                text.startsWith("true", i) -> { i += 4; BooleanValue(true) }
                text.startsWith("false", i) -> { i += 5; BooleanValue(false) }
                text.startsWith("null", i) -> { i += 4; NullValue }
                else -> fail("Expected a value")
            }
        }

        companion object {
            private val comparisons = listOf("==" to Eq, "!=" to Neq, "<=" to Leq, ">=" to Geq, "<" to Lt, ">" to Gt)
        }
    }
}
