/*
 * Builds the SQL expression that converts a value to Float, choosing by the value's static type.
 * Boolean, numeric and date/time values are cast. String values go through a chain of SQL steps:
 * strip ignored characters and the grouping separator, turn a decimal comma into a period, handle
 * a negative amount written in parentheses, then cast only after a regex check. Subclasses can
 * override the regex escaping and the checked cast to suit a dialect; every other type yields
 * NULL.
 */
package ai.garrovio.backend.db.common.functions.convert

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.string.StringCommonImpls
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.IntegerColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.MinusOp
import ai.garrovio.backend.db.common.sqlBuilder.and
import ai.garrovio.backend.db.common.sqlBuilder.booleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.commaStringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.trueBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.withType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.core.graph.introspection.tools.FormattingUtils
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import kotlin.text.Regex

abstract class ToDecimalCommonFunctionImpl(
    private val functionProvider: FunctionProvider,
    private val replaceStringFunctionImpl: FunctionImplBase,
    private val stringCommonImpls: StringCommonImpls,
) : ConversionFunctionImplBase {
    override val targetType = PrimitiveType.Float as ExpressionType
    override val defaultParameterIndex = 2

    /**
     * One backslash-escaped literal per ignored character, built on first use in castString and
     * reused for later calls on this instance.
     */
    private val toClean: List<ExpressionWithType> by lazy(LazyThreadSafetyMode.NONE) {
        FormattingUtils.alwaysIgnoredCharacters.map { charToRegexLiteral(it).withType() }
    }

    /**
     * A leading backslash makes the character match literally in a regex, e.g. '.' becomes "\." so
     * it matches only a period and not any character.
     */
    protected open fun charToRegexLiteral(c: Char): Literal = stringLiteral("\\$c")

    /**
     * Accepts an optional sign, then digits with an optional fraction, a leading dot (".5") or a
     * trailing dot ("12."), then an optional exponent whose digits carry no sign. So "-3e4"
     * matches and "1e-3" does not. Only the pattern text is kept, to be embedded in SQL.
     */
    private val decimalCheckRegexp = Regex("""[+-]?(\d+|\d+\.\d+|\.\d+|\d+\.)([eE]\d+)?""").pattern

    /**
     * The regex-checked string is typed as String and then cast to Float. What happens to a
     * non-matching value is decided by the provider's regexpCheckOrNull.
     */
    protected open fun tryCastToFloat(normalizedStringExpression: Expression): Expression =
        Cast(
            ExpressionWithType(
                functionProvider.regexpCheckOrNull(normalizedStringExpression, decimalCheckRegexp),
                PrimitiveType.String
            ),
            PrimitiveType.Float
        )

    override fun buildInternal(
        valueParam: ExpressionWithType,
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings
    ): Expression = when (valueParam.type) {
        // Goes through an integer first, so true becomes 1 and then 1.0.
        PrimitiveType.Boolean -> Cast(Cast(valueParam, IntegerColumnType(true)), PrimitiveType.Float)
        PrimitiveType.Float,
        PrimitiveType.Integer,
        PrimitiveType.Date,
        PrimitiveType.Time,
        PrimitiveType.DateTime,
        -> Cast(valueParam, PrimitiveType.Float)

        // Types not listed here, and not handled above, produce NULL.
        PrimitiveType.String -> castString(otherParams, flowSettings, valueParam)
        else -> Null
    }

    /**
     original string  | normalized value
     ---------------------------------
     "123."           | "123"
     "12.3."          | "12.3"
     "1 230"          | "1230"
     "12,3"           | "12.3"
     "123e4"          | "1230000"
     "(23)"           | "-23"
     */
    private fun castString(
        otherParams: Array<ExpressionWithType>,
        flowSettings: FlowSettings,
        valueParam: ExpressionWithType
    ): CaseWhenElse {
        // A missing separator parameter becomes an untyped NULL expression. Unless an expression
        // is a string literal, the comma test is left to SQL at run time.
        val decimalSeparator = otherParams.getOrNull(0) ?: ExpressionWithType(Null, null as IColumnType?)
        val decimalSeparatorExpression = decimalSeparator.expression
        val decimalCommaIsUsed: Boolean?
        val decimalComma = if (decimalSeparatorExpression is Literal && decimalSeparatorExpression.value is String) {
            val s = (decimalSeparatorExpression.value as String).lowercase()
            val isComma = s == commaStringLiteral.value
            decimalCommaIsUsed = isComma
            booleanLiteral(isComma)
        } else {
            decimalCommaIsUsed = null
            ExpressionBuilder.eq(
                stringCommonImpls.lowerImpl.build(listOf(decimalSeparator), flowSettings), commaStringLiteral
            )
        }

        // This picks the grouping separator to strip. With a decimal comma, periods are removed
        // ("1.230,5" becomes "1230,5"). Otherwise commas are removed ("1,230.5" becomes "1230.5").
        val commaOrPeriod = ExpressionWithType(
            CaseWhenElse(listOf(decimalComma to charToRegexLiteral('.')), charToRegexLiteral(',')),
            PrimitiveType.String
        )
        // The characters to remove are the always-ignored ones followed by the chosen grouping
        // separator, all after the value itself.
        val cleanedArg = ExpressionWithType(
            stringCommonImpls.removeSymbolsImpl.build(listOf(valueParam) + toClean + commaOrPeriod, flowSettings),
            PrimitiveType.String
        )
        // It is lazy so the comma-to-period replace is built only when a decimal comma is known or
        // possible. The known-period branch never builds it.
        val replaceFunction: Expression by lazy(LazyThreadSafetyMode.NONE) {
            replaceStringFunctionImpl.build(
                //param,oldSubStr,newSubStr[,withCycles,ignoreCase]
                listOf(
                    cleanedArg,
                    stringLiteral(",").withType(),
                    stringLiteral(".").withType(),
                    trueBooleanLiteral.withType(),
                    trueBooleanLiteral.withType()
                ), flowSettings
            )
        }

        // This makes a three-way choice: a known comma uses the replace, a known period uses the
        // cleaned string, and an unknown separator becomes a SQL CASE. For example, "1.230,5" with
        // "," is cleaned to "1230,5" and then replaced to "1230.5".
        val normalisedDecimal = ExpressionWithType(
            when (decimalCommaIsUsed) {
                true -> replaceFunction
                false -> cleanedArg.expression
                else -> CaseWhenElse(listOf(decimalComma to replaceFunction), cleanedArg.expression)
            },
            PrimitiveType.String
        )
        // The value counts as negative only when the normalised text both starts with "(" and ends
        // with ")".
        val ifExpressionIsNegative = and(
            stringCommonImpls.startsWithStringImpl.build(
                listOf(
                    normalisedDecimal,
                    stringLiteral("(").withType(),
                    trueBooleanLiteral.withType()
                ), flowSettings
            ),
            stringCommonImpls.endsWithStringImpl.build(
                listOf(
                    normalisedDecimal,
                    stringLiteral(")").withType(),
                    trueBooleanLiteral.withType()
                ), flowSettings
            )
        )


        // Strips "(" from the left, then ")" from the right, and subtracts the checked cast from
        // 0.0. For example, "(23)" becomes "23", then 0.0 - 23.0 gives -23.0. The inner trim is
        // wrapped as String so the outer trim accepts it.
        val trimBraces =
            MinusOp(
                doubleLiteral(0.0), tryCastToFloat(
                    stringCommonImpls.trimImpl.build(
                        listOf(
                            ExpressionWithType(
                                stringCommonImpls.trimImpl.build(
                                    listOf(
                                        normalisedDecimal,
                                        stringLiteral("(").withType(),
                                        stringLiteral("left").withType()
                                    ), flowSettings
                                ),
                                PrimitiveType.String
                            ),
                            stringLiteral(")").withType(),
                            stringLiteral("right").withType()
                        ), flowSettings
                    )
                )
            )

        // Parenthesised values take the negated branch. Everything else is the checked cast of the
        // normalised string.
        return CaseWhenElse(listOf(ifExpressionIsNegative to trimBraces), tryCastToFloat(normalisedDecimal.expression))
    }
}
