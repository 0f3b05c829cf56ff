/*
 * Binds the dialect-independent function implementations to Snowflake's function provider and
 * builds the regexp functions as Snowflake SQL expressions. The regexp builders feed one another.
 * FindMatchesOfRegexpFunctionImpl produces an array that FindMatchOf and CountMatches wrap. The
 * string-based variants and the conversions are common implementations that receive these objects,
 * so changing one builder changes every function built on it. Each build reads its arguments by
 * position from params, so the argument order in each doc comment is fixed.
 */
package ai.garrovio.backend.db.snowflake.functions

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.functions.aggregate.AggregationCommonImpls
import ai.garrovio.backend.db.common.functions.convert.ToArrayCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToBooleanCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToDateCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToDateTimeCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToDecimalCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToIntegerCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToObjectCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToStringCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.convert.ToTimeCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.dateTime.DateAdd2CommonFunctionImpl
import ai.garrovio.backend.db.common.functions.dateTime.DateDiff2CommonFunctionImpl
import ai.garrovio.backend.db.common.functions.dateTime.DateTimeCommonImpls
import ai.garrovio.backend.db.common.functions.dateTime.NowCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.dateTime.TodayCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.isCaseSensitiveExpression
import ai.garrovio.backend.db.common.functions.math.MathCommonImpls
import ai.garrovio.backend.db.common.functions.math.TruncCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.CountMatchesStringCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.ExtractCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.FindMatchOfStringCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.FindMatchesOfStringCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.ReplaceStringCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.SplitByStringCommonFunctionImpl
import ai.garrovio.backend.db.common.functions.string.StringCommonImpls
import ai.garrovio.backend.db.common.functions.string.SubstringDelimiterCommonFunctionImpl
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ArrayAccess
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.or
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.snowflake.SnowflakeConstantCalculator
import ai.garrovio.backend.db.snowflake.SnowflakeFunctionProvider
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * These four objects pass SnowflakeFunctionProvider, and for date-times also
 * SnowflakeConstantCalculator, to the shared implementations. The function objects further down
 * reuse their members.
 */
object SnowflakeMath : MathCommonImpls(SnowflakeFunctionProvider)

object SnowflakeString : StringCommonImpls(SnowflakeFunctionProvider)

object SnowflakeDateTimes : DateTimeCommonImpls(SnowflakeFunctionProvider, SnowflakeConstantCalculator)

object SnowflakeAggregations : AggregationCommonImpls(SnowflakeFunctionProvider)

/** `REGEXP_*` parameters: case-sensitive (the default) or `i`. */
private fun regexpParameters(caseSensitive: Expression): Expression = isCaseSensitiveExpression(caseSensitive)

/** The text of the element at the 0-based [index] of [array]. */
private fun elementText(array: Expression, index: Expression): Expression =
    CustomFunction("AS_VARCHAR", ArrayAccess(array, index), nullable = true)

/** FIND_MATCHES_OF_REGEXP(text, pattern, case sensitive): every match, as an array; empty for a NULL text or pattern. */
object FindMatchesOfRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val input = params[0].expression
        val regex = params[1].expression
        // Position 1 and occurrence 1 make REGEXP_SUBSTR_ALL scan from the first character and
        // return every match from the first one on.
        val matches = CustomFunction(
            "REGEXP_SUBSTR_ALL", input, regex, longLiteral(1), longLiteral(1), regexpParameters(params[2].expression),
        )
        // A NULL text or pattern yields an empty JSON array instead of NULL. Callers that take an
        // element or a length therefore always receive an array.
        return CaseWhenElse(
            listOf(or(IsNullOp(input), IsNullOp(regex)) to CustomFunction(SnowflakeFunctionProvider.namespace.json_array)),
            matches,
        )
    }
}

/** FIND_MATCH_OF_REGEXP(text, pattern, case sensitive, index): the match at the 0-based index. */
object FindMatchOfRegexpFunctionImpl : FunctionImplBase {
    /**
     * Index is params[3]. For example, text "a1b22" with pattern "\d+" gives ["1","22"], and index
     * 1 returns "22".
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        elementText(FindMatchesOfRegexpFunctionImpl.build(params, flowSettings), params[3].expression)
}

/** COUNT_MATCHES_REGEXP(text, pattern, case sensitive): the number of matches, 0 for a NULL text. */
object CountMatchesRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val count = SnowflakeFunctionProvider.jsonArrayLength(FindMatchesOfRegexpFunctionImpl.build(params, flowSettings))
        // The length can still be NULL, and this case turns it into 0.
        return CaseWhenElse(listOf(IsNullOp(count) to longLiteral(0L)), count)
    }
}

/** STARTS_WITH_REGEXP(text, pattern, case sensitive). */
object StartsWithRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // The pattern is wrapped in a group before anchoring, so an alternation stays anchored as
        // a whole. For example, "a|b" becomes "^(a|b)" rather than "^a|b". The text and
        // case-sensitivity arguments are passed through unchanged.
        val pattern = ExpressionBuilder.concat(stringLiteral("^("), params[1].expression, stringLiteral(")"))
        return SnowflakeString.matchesImpl.build(
            listOf(params[0], ExpressionWithType(pattern, PrimitiveType.String), params[2]), flowSettings,
        )
    }
}

/** ENDS_WITH_REGEXP(text, pattern, case sensitive). */
object EndsWithRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Same grouping as the starts-with case, anchored at the end. For example, "a|b" becomes
        // "(a|b)$".
        val pattern = ExpressionBuilder.concat(stringLiteral("("), params[1].expression, stringLiteral(")$"))
        return SnowflakeString.matchesImpl.build(
            listOf(params[0], ExpressionWithType(pattern, PrimitiveType.String), params[2]), flowSettings,
        )
    }
}

/** REPLACE_REGEXP(text, pattern, replacement, case sensitive, all mentions): the first or every match replaced. */
object ReplaceRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        // Both flags go through the boolean conversion first, so any value that function accepts
        // can be given here.
        val caseSensitive = ToBooleanFunctionImpl.build(listOf(params[3]), flowSettings)
        val allMentions = ToBooleanFunctionImpl.build(listOf(params[4]), flowSettings)
        // In REGEXP_REPLACE, occurrence 0 replaces every match and 1 replaces only the first. The
        // search always starts at position 1.
        val occurrence = CaseWhenElse(listOf(allMentions to longLiteral(0)), longLiteral(1))
        return CustomFunction(
            SnowflakeFunctionProvider.namespace.regexp_replace,
            params[0].expression, params[1].expression, params[2].expression, longLiteral(1), occurrence,
            regexpParameters(caseSensitive),
        )
    }
}

/** SPLIT_BY_REGEXP(text, pattern, case sensitive, max chunks): the parts between the matches, as an array. */
object SplitByRegexpFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val caseSensitive = ToBooleanFunctionImpl.build(listOf(params[2]), flowSettings)
        // Only the case flag is converted here, while the chunk limit is passed as given. The
        // flow's system schema is handed to regexpSplit along with the other arguments.
        return SnowflakeFunctionProvider.regexpSplit(
            input = params[0].expression,
            delimiter = params[1].expression,
            flags = regexpParameters(caseSensitive),
            maxNumberOfChunks = params[3].expression,
            systemSchema = flowSettings.systemSchema,
        )
    }
}

/**
 * SUBSTRING_REGEXP_DELIMITER(text, start, end, index): the index-th part from a match of the starting pattern
 * to the next match of the ending one (from the start, or to the end, of the text when a pattern is missing).
 */
object SubstringRegexpDelimiterFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression {
        val startingDelimiter = params[1].expression
        val endingDelimiter = params[2].expression
        // A missing starting delimiter anchors the match at the start of the text. Otherwise an
        // opening parenthesis is put before the delimiter.
        val startingPattern = CaseWhenElse(
            listOf(SnowflakeFunctionProvider.isMissing(startingDelimiter) to stringLiteral("^(")),
            ExpressionBuilder.concat(stringLiteral("("), startingDelimiter),
        )
        // A missing ending delimiter anchors the match at the end of the text. Otherwise a closing
        // parenthesis is put after the delimiter.
        val endingPattern = CaseWhenElse(
            listOf(SnowflakeFunctionProvider.isMissing(endingDelimiter) to stringLiteral(")$")),
            ExpressionBuilder.concat(endingDelimiter, stringLiteral(")")),
        )
        // The lazy ".*?" stops each part at the nearest ending match. For example, start "<" and
        // end ">" give "(<.*?>)", and a missing start with end ">" gives "^(.*?>)".
        val pattern = ExpressionBuilder.concat(startingPattern, stringLiteral(".*?"), endingPattern)
        // In the parameters "ce", c means case-sensitive and e extracts a submatch, and the last
        // argument selects group 1. The group spans from the starting delimiter to the ending one,
        // so the delimiters stay in each part.
        val parts = CustomFunction(
            "REGEXP_SUBSTR_ALL", params[0].expression, pattern, longLiteral(1), longLiteral(1), stringLiteral("ce"), longLiteral(1),
        )
        return elementText(parts, params[3].expression)
    }
}

/** DATE_TRUNC(date, time or date-time, part): Snowflake's `DATE_TRUNC` takes all three. */
object DateTruncFunctionImpl : FunctionImplBase {
    /**
     * The arguments reach dateTrunc in swapped order: the part (params[1]) first, then the value
     * (params[0]).
     */
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        SnowflakeFunctionProvider.dateTrunc(params[1].expression, params[0].expression)
}

/** ARRAY_TO_JSON(array): Snowflake's arrays are already JSON values. */
object ArrayToJsonFunctionImpl : FunctionImplBase {
    override fun build(params: List<ExpressionWithType>, flowSettings: FlowSettings): Expression =
        CustomFunction("TO_VARIANT", params[0].expression)
}

/**
 * The string-based variants receive the regexp objects above, so their behaviour follows those
 * builders.
 */
object CountMatchesStringFunctionImpl : CountMatchesStringCommonFunctionImpl(CountMatchesRegexpFunctionImpl, SnowflakeFunctionProvider)

object ExtractFunctionImpl : ExtractCommonFunctionImpl(SubstringRegexpDelimiterFunctionImpl, FindMatchOfRegexpFunctionImpl)

object FindMatchOfStringFunctionImpl : FindMatchOfStringCommonFunctionImpl(SnowflakeFunctionProvider, FindMatchOfRegexpFunctionImpl)

object FindMatchesOfStringFunctionImpl : FindMatchesOfStringCommonFunctionImpl(SnowflakeFunctionProvider, FindMatchesOfRegexpFunctionImpl)

object ReplaceStringFunctionImpl : ReplaceStringCommonFunctionImpl(SnowflakeFunctionProvider, ReplaceRegexpFunctionImpl)

object SplitByStringFunctionImpl : SplitByStringCommonFunctionImpl(SnowflakeFunctionProvider, SplitByRegexpFunctionImpl)

object SubstringDelimiterFunctionImpl : SubstringDelimiterCommonFunctionImpl(SnowflakeFunctionProvider, SubstringRegexpDelimiterFunctionImpl)

/**
 * Truncation is composed from the math object's round-up and round-down implementations.
 */
object TruncFunctionImpl : TruncCommonFunctionImpl(SnowflakeMath.roundUpImpl, SnowflakeMath.roundDownImpl)

/**
 * Date adding and date differences are composed from the date-time object's dateTimeImpl together
 * with its add and diff implementations.
 */
object DateAdd2FunctionImpl : DateAdd2CommonFunctionImpl(SnowflakeDateTimes.dateTimeImpl, SnowflakeDateTimes.dateAddImpl)

object DateDiff2FunctionImpl : DateDiff2CommonFunctionImpl(SnowflakeDateTimes.dateTimeImpl, SnowflakeDateTimes.dateDiffImpl)

object NowFunctionImpl : NowCommonFunctionImpl(SnowflakeFunctionProvider, SnowflakeDateTimes.dateTimeImpl)

object TodayFunctionImpl : TodayCommonFunctionImpl(SnowflakeFunctionProvider, SnowflakeDateTimes.dateImpl)

object ToArrayFunctionImpl : ToArrayCommonFunctionImpl(SnowflakeFunctionProvider)

/**
 * ReplaceRegexp and SplitByRegexp also use this object to normalise their case and all-mentions
 * flags.
 */
object ToBooleanFunctionImpl : ToBooleanCommonFunctionImpl()

object ToDateFunctionImpl : ToDateCommonFunctionImpl(SnowflakeDateTimes.dateImpl)

object ToDateTimeFunctionImpl : ToDateTimeCommonFunctionImpl(SnowflakeDateTimes.dateTimeImpl)

object ToTimeFunctionImpl : ToTimeCommonFunctionImpl(SnowflakeDateTimes.timeImpl)

/**
 * Decimal parsing relies on string replacement, which goes through ReplaceRegexpFunctionImpl.
 */
object ToDecimalFunctionImpl : ToDecimalCommonFunctionImpl(SnowflakeFunctionProvider, ReplaceStringFunctionImpl, SnowflakeString)

/**
 * The integer conversion first converts to a decimal, then truncates with TruncFunctionImpl.
 */
object ToIntegerFunctionImpl : ToIntegerCommonFunctionImpl(ToDecimalFunctionImpl, TruncFunctionImpl)

object ToObjectFunctionImpl : ToObjectCommonFunctionImpl(SnowflakeFunctionProvider)

/**
 * Text conversion uses the date-time format implementation and string replacement.
 */
object ToStringFunctionImpl : ToStringCommonFunctionImpl(SnowflakeDateTimes.formatImpl, ReplaceStringFunctionImpl, SnowflakeFunctionProvider)
