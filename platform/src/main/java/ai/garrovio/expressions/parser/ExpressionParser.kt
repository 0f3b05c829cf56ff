/*
 * Turns expression text into a GarrovioExpression tree in two passes. A Lexer splits the text into
 * tokens ending with one END token. A recursive-descent Parser reads those tokens with one method
 * per precedence level, from or() down to primary(). Parser methods share the current token index;
 * each one consumes its construct and stops on the first token it cannot use, which its caller
 * then inspects. Syntax errors are thrown as ExpressionParseException with the 0-based position of
 * the offending character or token.
 */
package ai.garrovio.expressions.parser

import ai.garrovio.expressions.language.common.AppDatabaseKeywords
import ai.garrovio.expressions.language.main.BinaryOperation
import ai.garrovio.expressions.language.main.BooleanConst
import ai.garrovio.expressions.language.main.Empty
import ai.garrovio.expressions.language.main.FloatConst
import ai.garrovio.expressions.language.main.FlowReferenceName
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.GarrovioExpression
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.language.main.Null
import ai.garrovio.expressions.language.main.QualifiedReferenceName
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.expressions.language.main.TargetReferenceName
import ai.garrovio.expressions.language.main.UnaryOperation
import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.BinaryOperationKind
import ai.garrovio.types.graph.expression.language.Concat
import ai.garrovio.types.graph.expression.language.Div
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.expression.language.Geq
import ai.garrovio.types.graph.expression.language.Gt
import ai.garrovio.types.graph.expression.language.Leq
import ai.garrovio.types.graph.expression.language.Lt
import ai.garrovio.types.graph.expression.language.Minus
import ai.garrovio.types.graph.expression.language.Neq
import ai.garrovio.types.graph.expression.language.Not
import ai.garrovio.types.graph.expression.language.Or
import ai.garrovio.types.graph.expression.language.Plus
import ai.garrovio.types.graph.expression.language.Rem
import ai.garrovio.types.graph.expression.language.Times

/** A syntax error at [position] (0-based) of the expression text. */
class ExpressionParseException(message: String, val position: Int) : IllegalArgumentException("$message at position ${position + 1}")

/**
 * The parser of the expression language, from text to [GarrovioExpression]:
 * - constants: `12`, `1.5`, `'text'` (`''` for a quote), `true`, `false`, `null`;
 * - columns: `Price`, `"Unit price"` (`""` for a double quote), fields of objects: `Address.city`;
 * - flow parameters `flow.rate`, target columns `target.total`, enum values `DatePart.DAY`;
 * - functions: `Round(Price * 1.2, 2)`;
 * - operators, loosest first: `or`, `and`, `not`, comparisons (`=` `!=` `<>` `<` `<=` `>` `>=`),
 *   `&` (concatenation), `+` `-`, `*` `/` `%`, unary `-`.
 */
object ExpressionParser {

    fun parse(text: String): GarrovioExpression {
        if (text.isBlank()) return Empty
        val parser = Parser(Lexer(text).tokens())
        val expression = parser.expression()
        // expression() stops at the first token it cannot use, so without this check trailing
        // text, such as the b in "a b", would be dropped.
        parser.expectEnd()
        return expression
    }

    private enum class Kind { NUMBER, STRING, NAME, QUOTED_NAME, SYMBOL, END }

    /**
     * position is the 0-based offset of the token's first character; END sits at text.length.
     */
    private data class Token(val kind: Kind, val text: String, val position: Int)

    private class Lexer(private val text: String) {
        private var i = 0

        /**
         * Because the END token is always added last, the Parser can read current without bounds
         * checks.
         */
        fun tokens(): List<Token> = buildList {
            while (true) {
                while (i < text.length && text[i].isWhitespace()) i++
                if (i >= text.length) {
                    add(Token(Kind.END, "", text.length))
                    return@buildList
                }
                add(next())
            }
        }

        private fun next(): Token {
            val start = i
            val c = text[i]
            return when {
                // A dot starts a number only when a digit follows, so ".5" is a number while the
                // dot in "Address.city" becomes a symbol.
                c.isDigit() || (c == '.' && text.getOrNull(i + 1)?.isDigit() == true) -> Token(Kind.NUMBER, number(), start)
                c == '\'' -> Token(Kind.STRING, quoted('\''), start)
                c == '"' -> Token(Kind.QUOTED_NAME, quoted('"'), start)
                // A name is a letter or underscore followed by letters, digits or underscores;
                // keywords are told apart later by the Parser.
                c.isLetter() || c == '_' -> {
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    Token(Kind.NAME, text.substring(start, i), start)
                }
                else -> {
                    // Two-character operators are tried first, so "<=" becomes one token rather
                    // than "<" then "=". A lone character is accepted only if it is in
                    // oneCharSymbols, so "!" alone or "$" throws.
                    val two = text.substring(i, minOf(i + 2, text.length))
                    val symbol = if (two in twoCharSymbols) two else c.toString()
                    if (symbol !in twoCharSymbols && symbol[0] !in oneCharSymbols) {
                        throw ExpressionParseException("Unexpected character '$c'", start)
                    }
                    i += symbol.length
                    Token(Kind.SYMBOL, symbol, start)
                }
            }
        }

        private fun number(): String {
            val start = i
            while (i < text.length && text[i].isDigit()) i++
            if (i < text.length && text[i] == '.' && text.getOrNull(i + 1)?.isDigit() != false) {
                i++
                while (i < text.length && text[i].isDigit()) i++
            }
            // An exponent needs at least one digit after an optional sign. "1.5e-3" is one token,
            // while in "2e" or "2e+" only "2" is taken and the e starts the next token.
            if (i < text.length && (text[i] == 'e' || text[i] == 'E')) {
                val signed = text.getOrNull(i + 1) == '+' || text.getOrNull(i + 1) == '-'
                val digitAt = if (signed) i + 2 else i + 1
                if (text.getOrNull(digitAt)?.isDigit() == true) {
                    i = digitAt
                    while (i < text.length && text[i].isDigit()) i++
                }
            }
            return text.substring(start, i)
        }

        /**
         * Reads up to the matching quote, with a doubled quote standing for one: 'it''s' gives
         * it's. An unclosed quote is reported at the opening quote's position.
         */
        private fun quoted(quote: Char): String {
            val start = i
            val value = StringBuilder()
            i++
            while (true) {
                if (i >= text.length) throw ExpressionParseException("Unclosed $quote", start)
                val c = text[i++]
                if (c == quote) {
                    if (text.getOrNull(i) == quote) {
                        value.append(quote)
                        i++
                    } else return value.toString()
                } else value.append(c)
            }
        }

        companion object {
            val twoCharSymbols = setOf("<=", ">=", "!=", "<>", "==")
            const val oneCharSymbols = "()+-*/%&=<>,."
        }
    }

    private class Parser(private val tokens: List<Token>) {
        private var index = 0
        /**
         * current never goes past END because advance does not move beyond it, so a failing method
         * can keep peeking at the last token.
         */
        private val current get() = tokens[index]

        /**
         * Keywords match case-insensitively: OR, Or and or are all the or operator.
         */
        private fun isKeyword(word: String) = current.kind == Kind.NAME && current.text.equals(word, ignoreCase = true)
        private fun isSymbol(vararg symbols: String) = current.kind == Kind.SYMBOL && current.text in symbols
        private fun advance(): Token = tokens[index].also { if (it.kind != Kind.END) index++ }

        private fun expect(symbol: String) {
            if (!isSymbol(symbol)) fail("Expected '$symbol'")
            advance()
        }

        /**
         * The error points at the current token, which is the first one the parser could not use.
         */
        private fun fail(message: String): Nothing {
            val found = if (current.kind == Kind.END) "the end" else "'${current.text}'"
            throw ExpressionParseException("$message, found $found", current.position)
        }

        fun expectEnd() {
            if (current.kind != Kind.END) fail("Expected an operator or the end")
        }

        fun expression(): GarrovioExpression = or()

        /**
         * Each level parses the next tighter level as its operands, so and binds tighter than or:
         * a or b and c becomes a or (b and c).
         */
        private fun or(): GarrovioExpression = leftAssociative(::and) { if (isKeyword("or")) Or else null }

        private fun and(): GarrovioExpression = leftAssociative(::not) { if (isKeyword("and")) And else null }

        /**
         * not is a prefix that can repeat and applies to a whole comparison: not a = b becomes not
         * (a = b).
         */
        private fun not(): GarrovioExpression =
            if (isKeyword("not")) {
                advance()
                UnaryOperation(Not, not())
            } else comparison()

        /**
         * Only one comparison is read per level. In a < b < c the second < is left unread, and
         * parse then fails with "Expected an operator or the end".
         */
        private fun comparison(): GarrovioExpression {
            val left = concat()
            val kind = when {
                // == is accepted as another spelling of =, and <> as another spelling of !=.
                isSymbol("=", "==") -> Eq
                isSymbol("!=", "<>") -> Neq
                isSymbol("<") -> Lt
                isSymbol("<=") -> Leq
                isSymbol(">") -> Gt
                isSymbol(">=") -> Geq
                else -> return left
            }
            advance()
            return BinaryOperation(left, concat(), kind)
        }

        private fun concat(): GarrovioExpression = leftAssociative(::additive) { if (isSymbol("&")) Concat else null }

        private fun additive(): GarrovioExpression = leftAssociative(::multiplicative) {
            when {
                isSymbol("+") -> Plus
                isSymbol("-") -> Minus
                else -> null
            }
        }

        private fun multiplicative(): GarrovioExpression = leftAssociative(::unary) {
            when {
                isSymbol("*") -> Times
                isSymbol("/") -> Div
                isSymbol("%") -> Rem
                else -> null
            }
        }

        /**
         * Loops instead of recursing, so operators of one level group to the left: a - b - c
         * becomes (a - b) - c. operator() only peeks; advance consumes the operator once its kind
         * is known.
         */
        private fun leftAssociative(operand: () -> GarrovioExpression, operator: () -> BinaryOperationKind?): GarrovioExpression {
            var left = operand()
            while (true) {
                val kind = operator() ?: return left
                advance()
                left = BinaryOperation(left, operand(), kind)
            }
        }

        /**
         * Unary minus binds tighter than * and applies after field access, so -a.b becomes -(a.b).
         */
        private fun unary(): GarrovioExpression {
            if (!isSymbol("-")) return postfix(primary())
            advance()
            // Minus on a numeric constant is folded into it: -5 becomes IntConst(-5) and --5
            // becomes IntConst(5). Any other operand becomes 0 - operand.
            return when (val operand = unary()) {
                is IntConst -> IntConst(-operand.value)
                is FloatConst -> FloatConst(-operand.value)
                else -> BinaryOperation(IntConst(0), operand, Minus)
            }
        }

        private fun postfix(primary: GarrovioExpression): GarrovioExpression {
            var expression = primary
            // Dots chain, so Address.city.zip nests as ((Address).city).zip. A field may be a bare
            // name or quoted in double or single quotes, and a quoted field sets wasQuoted.
            while (isSymbol(".")) {
                advance()
                val field = advance()
                expression = when (field.kind) {
                    Kind.NAME -> QualifiedReferenceName(expression, field.text, wasQuoted = false)
                    Kind.QUOTED_NAME, Kind.STRING -> QualifiedReferenceName(expression, field.text, wasQuoted = true)
                    else -> {
                        // Stepping back makes the error name the token that followed the dot. When
                        // the dot was last, advance did not move, so the step back lands on the
                        // dot itself.
                        index--
                        fail("Expected a name after '.'")
                    }
                }
            }
            return expression
        }

        private fun primary(): GarrovioExpression {
            val token = current
            return when (token.kind) {
                Kind.NUMBER -> {
                    advance()
                    // Whole numbers that fit a Long become IntConst; anything else that parses as
                    // a double becomes FloatConst. So 12 gives IntConst(12) and 1e3 gives
                    // FloatConst(1000.0).
                    token.text.toLongOrNull()?.let(::IntConst)
                        ?: token.text.toDoubleOrNull()?.let(::FloatConst)
                        ?: throw ExpressionParseException("Invalid number '${token.text}'", token.position)
                }
                Kind.STRING -> StringConst(advance().text)
                Kind.QUOTED_NAME -> ReferenceName(advance().text, wasQuoted = true)
                Kind.NAME -> name(advance())
                // Parentheses restart at the loosest level. The result still goes through postfix,
                // so (a).b is a field access.
                Kind.SYMBOL -> if (token.text == "(") {
                    advance()
                    expression().also { expect(")") }
                } else fail("Expected a value")
                Kind.END -> fail("Expected a value")
            }
        }

        private fun name(token: Token): GarrovioExpression {
            // Keywords are compared lowercased, so TRUE and Null are constants; names keep their
            // original spelling.
            val word = token.text.lowercase()
            // Any name followed by "(" is a function call, keywords included. Arguments are full
            // expressions separated by commas, and Name() gives an empty list.
            if (isSymbol("(")) {
                advance()
                val arguments = buildList {
                    if (!isSymbol(")")) {
                        add(expression())
                        while (isSymbol(",")) {
                            advance()
                            add(expression())
                        }
                    }
                }
                expect(")")
                return FunctionInvocation(ReferenceName(token.text), arguments)
            }
            // flow and target are qualifiers only when a dot follows; alone they are ordinary
            // column names.
            val qualified = isSymbol(".")
            return when {
                word == AppDatabaseKeywords.TRUE -> BooleanConst(true)
                word == AppDatabaseKeywords.FALSE -> BooleanConst(false)
                word == AppDatabaseKeywords.NULL -> Null
                qualified && word == AppDatabaseKeywords.FLOW -> FlowReferenceName
                qualified && word == AppDatabaseKeywords.TARGET -> TargetReferenceName
                // A bare and, or or not reaches here only where a value was expected, as in 1 +
                // not x, since not is parsed above the additive level; that is a syntax error.
                word in AppDatabaseKeywords.operators -> throw ExpressionParseException("Unexpected '${token.text}'", token.position)
                else -> ReferenceName(token.text)
            }
        }
    }
}
