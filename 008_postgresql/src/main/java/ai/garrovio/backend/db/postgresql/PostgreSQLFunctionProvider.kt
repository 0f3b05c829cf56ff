/*
 * Adapts the shared SQL builder to PostgreSQL by mapping generic operations to PostgreSQL
 * functions, operators and casts, and by rendering JSON path trees and DML statements as
 * PostgreSQL text. Most overrides return an expression tree instead of SQL text. Many of them pass
 * their arguments on to the base FunctionProvider after adjusting them: bigint to int casts,
 * lower-cased unit names or numeric casts. The statement methods (insert, merge, update, replace,
 * delete) return finished SQL strings and reject clauses PostgreSQL lacks by throwing. The object
 * holds no mutable state, only two shared string literals.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.functions.primitive.SQLLiteralConstants
import ai.garrovio.backend.db.common.sqlBuilder.BooleanColumnType
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhen
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Concat
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.CustomOperator
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionSqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.FloatColumnType
import ai.garrovio.backend.db.common.sqlBuilder.GroupConcat
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.IntegerColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Join
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.LongColumnType
import ai.garrovio.backend.db.common.sqlBuilder.LowerCase
import ai.garrovio.backend.db.common.sqlBuilder.MinusOp
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Sequence
import ai.garrovio.backend.db.common.sqlBuilder.StringColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TimesOp
import ai.garrovio.backend.db.common.sqlBuilder.append
import ai.garrovio.backend.db.common.sqlBuilder.appendTo
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Mode
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Now
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Percentile
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.SelectExpression
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Today
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.exceptions.throwUnsupportedException
import ai.garrovio.backend.db.postgresql.complexFunctions.AllMatches
import ai.garrovio.backend.db.postgresql.complexFunctions.ArraySliced
import ai.garrovio.backend.db.postgresql.complexFunctions.CreateArray
import ai.garrovio.backend.db.postgresql.complexFunctions.ExpandArrays
import ai.garrovio.backend.db.postgresql.complexFunctions.JsonStringScalar
import ai.garrovio.backend.db.postgresql.complexFunctions.NumericCast
import ai.garrovio.backend.db.postgresql.complexFunctions.RegexpCheck
import ai.garrovio.backend.db.postgresql.complexFunctions.SetToArray
import ai.garrovio.backend.db.postgresql.complexFunctions.SplitRemainderRegexp
import ai.garrovio.backend.db.postgresql.complexFunctions.UnnestArrayLiteral
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.expression.language.Geq
import ai.garrovio.types.graph.expression.language.Gt
import ai.garrovio.types.graph.expression.language.Leq
import ai.garrovio.types.graph.expression.language.Lt
import ai.garrovio.types.graph.expression.language.Neq
import ai.garrovio.types.graph.expression.language.Not
import ai.garrovio.types.graph.expression.language.Or
import ai.garrovio.types.serialization.jsonpath.Access
import ai.garrovio.types.serialization.jsonpath.AccessedField
import ai.garrovio.types.serialization.jsonpath.AllProperties
import ai.garrovio.types.serialization.jsonpath.ArrayElement
import ai.garrovio.types.serialization.jsonpath.ArrayFiltered
import ai.garrovio.types.serialization.jsonpath.ArraySlice
import ai.garrovio.types.serialization.jsonpath.ArraySubset
import ai.garrovio.types.serialization.jsonpath.ArrayWhole
import ai.garrovio.types.serialization.jsonpath.BooleanValue
import ai.garrovio.types.serialization.jsonpath.EmptyPath
import ai.garrovio.types.serialization.jsonpath.GlobalRoot
import ai.garrovio.types.serialization.jsonpath.IntValue
import ai.garrovio.types.serialization.jsonpath.JsonBinaryOperation
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.JsonUnaryOperation
import ai.garrovio.types.serialization.jsonpath.LocalRoot
import ai.garrovio.types.serialization.jsonpath.MainRoot
import ai.garrovio.types.serialization.jsonpath.NullValue
import ai.garrovio.types.serialization.jsonpath.OneProperty
import ai.garrovio.types.serialization.jsonpath.Recursive
import ai.garrovio.types.serialization.jsonpath.StringValue

object PostgreSQLFunctionProvider : FunctionProvider(PostgreSQLNamespace) {
    /**
     * Passed to nullif in jsonPathQueryFirst, so a JSON null match comes back as SQL NULL rather
     * than as a jsonb null.
     */
    private val nullStringLiteral = stringLiteral("null")
    /**
     * Pattern with a single capture group, used only by regexpEscape; the replacement there refers
     * back to that group.
     */
    private val escapePatternStringLiteral = stringLiteral("([!\$()*+.:<=>?[\\\\\\]^{|}-])")

    /**
     * Same SQL as toJson; both wrap the argument in to_jsonb.
     */
    fun arrayToJson(array: Expression): Expression {
        return CustomFunction("to_jsonb", array)
    }

    fun jsonArrayElements(array: Expression): Expression {
        return CustomFunction("jsonb_array_elements", array)
    }

    fun jsonObjectKeys(obj: Expression): Expression {
        return CustomFunction("jsonb_object_keys", obj)
    }

    fun toJson(input: Expression): Expression {
        return CustomFunction("to_jsonb", input)
    }

    /**
     * Tags the expression as Long and casts it to int, because PostgreSQL functions such as
     * make_interval, make_date, lpad, repeat and left take int parameters and a bigint argument
     * would not resolve to them.
     */
    private fun castLongToInt(expr: Expression): Expression =
        Cast(ExpressionWithType(expr, LongColumnType()), IntegerColumnType())

    /**
     * Recursive printer from a JsonPath tree to SQL/JSON path text. Each branch emits its own
     * fragment and recurses into child nodes, so nesting in the tree becomes concatenation in the
     * output. For example, a GlobalRoot whose subscript is an Access of a quoted OneProperty "a"
     * followed by ArrayElement 0 prints $."a"[0].
     */
    override fun printJsonpath(path: JsonPath?): String {
        return when (path) {
            is OneProperty -> {
                // Quoting is controlled by isString: name a prints ."a" when isString is set and
                // .a when it is not. The name itself is inserted without escaping.
                if (path.isString) ".\"${path.name}\""
                else ".${path.name}"
            }

            // A null child, such as an absent nextSubscript, contributes nothing, which ends the
            // recursion.
            null -> {
                ""
            }

            EmptyPath -> {
                ""
            }

            is AllProperties -> {
                ".*"
            }

            is Access -> {
                // Prints the operation first and then the following subscript, so a chain of
                // Access nodes reads left to right in path order.
                printJsonpath(path.operation) + printJsonpath(path.nextSubscript)
            }

            is ArrayElement -> {
                "[${path.value}]"
            }

            is ArrayFiltered -> {
                "?(" + printJsonpath(path.value) + ")"
            }

            is ArraySlice -> {
                // Either bound may be missing and then prints as empty. For example, left 1, right
                // 3 and step 2 give "1 : 3 : 2".
                val s1 = path.left?.toString() ?: ""
                val s2 = path.right?.toString() ?: ""
                val s3 = if (path.step != null) ": ${path.step}" else ""
                "$s1 : $s2 $s3"
            }

            is ArraySubset -> {
                "[" + path.value.joinToString(transform = PostgreSQLFunctionProviderPrintJsonpathClosure2) + "]"
            }

            ArrayWhole -> {
                "[*]"
            }

            is Recursive -> {
                // OneProperty and AllProperties already print their own leading dot, so one more
                // dot yields "..a" or "..*". Any other node, such as ArrayElement 0, gets two dots
                // and prints "..[0]".
                val s = when (path.value) {
                    is OneProperty, is AllProperties -> "."
                    else -> ".."
                }
                s + printJsonpath(path.value)
            }

            is JsonBinaryOperation -> {
                // Comparison kinds are matched as singleton values, while Or and And are matched
                // by type. Any other kind throws, so a path holding such an operator fails while
                // the SQL is being built rather than inside the database. Example: Gt with @.a and
                // 1 prints (@.a > 1).
                val s = when (path.kind) {
                    Gt -> ">"
                    Lt -> "<"
                    Geq -> ">="
                    Leq -> "<="
                    Neq -> "!="
                    Eq -> "="
                    is Or -> "or"
                    is And -> "and"
                    else -> throw IllegalStateException("Not supported.")
                }
                "(" + printJsonpath(path.left) + " " + s + " " + printJsonpath(path.right) + ")"
            }

            is JsonUnaryOperation -> {
                // Not is the only unary kind handled, and it wraps the operand as not (...).
                when (path.kind) {
                    is Not -> {
                        "not (" +
                                printJsonpath(path.operand) +
                                ")"
                    }
                }
            }

            is GlobalRoot -> {
                "$" + printJsonpath(path.subscript)
            }

            is LocalRoot -> {
                "@" + printJsonpath(path.subscript)
            }

            is BooleanValue -> {
                path.value.toString()
            }

            is IntValue -> {
                path.value.toString()
            }

            NullValue -> {
                "null"
            }

            is StringValue -> {
                "\"" + path.value + "\""
            }

            is MainRoot -> {
                "$" + printJsonpath(path.value)
            }

            is AccessedField -> {
                // AccessedField nodes must be replaced before printing; reaching one here throws.
                throw IllegalStateException("Internal. Should not be printed.")
            }

            else -> {
                throw IllegalStateException("Not supported.")
            }
        }
    }

    override fun selectExpression(column: Column, table: Table, cond: Expression): Expression {
        return SelectExpression(column, table, cond)
    }

    override fun expandArraysQuery(
        arraysToExpand: List<Pair<Int, FieldType>>,
        sourceTable: Table?,
        selectColumns: List<Expression>,
        insertColumns: List<Column>
    ): Query {
        return ExpandArrays(insertColumns, arraysToExpand, sourceTable, selectColumns)
    }

    override fun unnestArrayLiteralQuery(
        arrayToUnnest: Expression, elementType: FieldType,
        additionalSelectedColumns: List<Expression>, insertColumns: List<Column>
    ): Query {
        return UnnestArrayLiteral(insertColumns, arrayToUnnest, elementType, additionalSelectedColumns)
    }

    /**
     * jsonb_path_query_first returns only the first item the path matches, or NULL when nothing
     * matches. The nullif wrapper also turns a matched JSON null into NULL, so callers see a
     * single SQL NULL for both cases.
     */
    private fun jsonPathQueryFirst(input: Expression, path: Expression): Expression {
        val jsonPathExecute = CustomFunction(
            "jsonb_path_query_first", input, ai.garrovio.backend.db.postgresql.complexFunctions.JsonPath(path)
        )
        return CustomFunction("nullif", jsonPathExecute, nullStringLiteral)
    }

    /**
     * A String target goes through JsonStringScalar over the first match. Every other target casts
     * the matched jsonb, and a null targetType falls back to PrimitiveType.default.
     */
    override fun jsonExtract(input: Expression, jsonPath: Expression, targetType: ExpressionType?): Expression {
        return if (targetType == PrimitiveType.String) {
            JsonStringScalar(jsonPathQueryFirst(input, jsonPath))
        } else {
            val e = ExpressionWithType(jsonPathQueryFirst(input, jsonPath), null)
            // Date, Time and DateTime values are first cast to String and then to the target type,
            // so the conversion parses the text form instead of casting jsonb directly.
            val e1 = if (targetType == PrimitiveType.Date ||
                targetType == PrimitiveType.Time ||
                targetType == PrimitiveType.DateTime
            ) ExpressionWithType(Cast(e, PrimitiveType.String), PrimitiveType.String) else e
            Cast(e1, targetType ?: PrimitiveType.default)
        }
    }

    override fun jsonExtractStructure(
        input: Expression,
        jsonPath: Expression,
        typetargetType: ExpressionType?,
        constructsArray: Boolean
    ): Expression {
        // With constructsArray, jsonb_path_query_array gathers every match into one jsonb array.
        // Otherwise only the first match is kept, with JSON null mapped to SQL NULL.
        return if (constructsArray) {
            CustomFunction(
                "jsonb_path_query_array", input, ai.garrovio.backend.db.postgresql.complexFunctions.JsonPath(jsonPath)
            )
        } else jsonPathQueryFirst(input, jsonPath)
    }

    override fun jsonArrayLength(array: Expression): Expression {
        // Marked nullable, so the result type allows NULL.
        return CustomFunction("jsonb_array_length", array, nullable = true)
    }

    override fun parseArray(input: Expression): Expression {
        // Calls the database function try_cast_jsonb, passing the expected JSON kind as a string.
        // parseObject does the same with "object". Both results are marked nullable.
        return CustomFunction("try_cast_jsonb", input, stringLiteral("array"), nullable = true)
    }

    override fun parseObject(input: Expression): Expression {
        return CustomFunction("try_cast_jsonb", input, stringLiteral("object"), nullable = true)
    }

    override fun toString(input: ExpressionWithType): Expression {
        return Cast(input, PrimitiveType.String)
    }

    override fun round(value: Expression, digits: Expression): Expression {
        // PostgreSQL's two-argument round exists only for numeric, so the value is wrapped in
        // NumericCast before the base round call.
        return super.round(NumericCast(value), digits)
    }

    /**
     * Expands the jsonb array into a set of elements with jsonb_array_elements, collects them back
     * into a SQL array with SetToArray, and joins that array with the namespace's array-to-string
     * function using the given delimiter.
     */
    override fun arrayToString(jsonb: Expression, delimiter: Expression): Expression {
        val jsonb = CustomFunction("jsonb_array_elements", jsonb)
        val array = SetToArray(jsonb)
        return CustomFunction(namespace.arrayToString, array, delimiter)
    }

    override fun containsCaseSensitive(str: Expression, searchString: Expression): Expression {
        // strpos returns a 1-based position, or 0 when searchString is absent, so a result above 0
        // means found. Example: strpos('abc','bc') is 2, giving true.
        return with(ExpressionBuilder) { CustomFunction("strpos", str, searchString).greater(longLiteral(0L)) }
    }

    override fun left(str: Expression, len: Expression): Expression {
        // The same long-to-int cast is applied in right, leftPad, rightPad and repeat before
        // delegating to the base implementation.
        return super.left(str, castLongToInt(len))
    }

    override fun leftPad(input: Expression, padding: Expression, targetLength: Expression): Expression {
        return super.leftPad(input, padding, castLongToInt(targetLength))
    }

    override fun regexpMatches(input: Expression, pattern: Expression, flags: Expression?): Expression {
        return AllMatches(input, pattern, flags)
    }

    override fun regexpLike(input: Expression, pattern: Expression, isCaseSensitive: Expression): Expression {
        // When isCaseSensitive is true this uses ~, the case-sensitive match. In every other case,
        // including a NULL flag, the ELSE branch uses ~*, the case-insensitive match.
        return CaseWhenElse(
            listOf(isCaseSensitive to CustomOperator("~", input, pattern)),
            CustomOperator("~*", input, pattern)
        )
    }

    /**
     * Replaces every match of the escape pattern (flag g) with a backslash followed by the
     * captured character, so the input can be embedded in a larger regular expression as literal
     * text.
     */
    override fun regexpEscape(input: Expression): Expression = regexpReplace(
        input,
        escapePatternStringLiteral,
        stringLiteral("\\\\\\1"),
        flags = stringLiteral("g"),
    )

    override fun regexpSplit(
        input: Expression,
        delimiter: Expression,
        flags: Expression,
        maxNumberOfChunks: Expression,
        systemSchema: String
    ): Expression {
        // Both lazy values are built only by the branches that use them, at most once each, and
        // the same instance is shared across CASE branches. When maxNumberOfChunks is the literal
        // 0 or 1, arrayAppend is never built, and the literal 1 case builds no split at all.
        val splitted: CustomFunction by lazy(LazyThreadSafetyMode.NONE) {
            CustomFunction(PostgreSQLNamespace.regexp_split, *listOfNotNull(input, delimiter, flags).toTypedArray())
        }

        // Builds the capped result: the first maxNumberOfChunks-1 pieces of the split, followed by
        // one final element taken from the input by regexpReplace, which keeps only the first
        // capture group of the combined pattern. The delimiter is wrapped in a non-capturing group
        // so it adds no capture group of its own.
        val arrayAppend: CustomFunction by lazy(LazyThreadSafetyMode.NONE) {
            val delimiterReadyForConcat =
                Concat("", stringLiteral("(?:"), delimiter, stringLiteral(")"))
            // The slice covers positions 1 to maxNumberOfChunks-1 of splitted. Example: with a
            // limit of 3, two pieces are kept and the final element holds the rest of the input,
            // delimiters included.
            CustomFunction(
                "array_append",
                ArraySliced(
                    splitted, longLiteral(1L),
                    MinusOp(maxNumberOfChunks, longLiteral(1L))
                ),
                regexpReplace(
                    input = input,
                    pattern =
                        Concat(
                            "",
                            // match everything before delimiter(s)
                            SplitRemainderRegexp(
                                splitted, delimiterReadyForConcat, flags, maxNumberOfChunks
                            ),
                            delimiterReadyForConcat,
                            // match everything after delimiter(s)
                            stringLiteral("(.*?)")
                        ),
                    replacement = stringLiteral("\\1"),
                    flags
                )
            )
        }

        // A literal Long limit lets the branch be chosen while building the SQL. Any other
        // expression falls through to the runtime CASE below.
        if (maxNumberOfChunks is Literal && maxNumberOfChunks.value is Long) {
            return when (maxNumberOfChunks.value) {
                // A limit of 0 means no cap: the full split is returned.
                0L -> splitted
                // A limit of 1 yields a one-element array holding the whole input, without
                // splitting.
                1L -> CreateArray(input)
                else -> CaseWhenElse(
                    listOf(Op.build { CustomFunction("cardinality", splitted).lessEq(maxNumberOfChunks) } to splitted),
                    arrayAppend
                )
            }
        }

        // Mirrors the literal branch at runtime. The first true WHEN wins, so a limit of 0 or 1 is
        // handled before the cardinality check. Example: with a limit of 3 and a split of 5
        // pieces, cardinality 5 <= 3 fails and arrayAppend is used.
        return CaseWhenElse(
            listOf(
                Op.build { maxNumberOfChunks.eq(longLiteral(0L)) } to splitted,
                Op.build { maxNumberOfChunks.eq(longLiteral(1L)) } to CreateArray(input),
                Op.build { CustomFunction("cardinality", splitted).lessEq(maxNumberOfChunks) } to splitted
            ),
            arrayAppend
        )
    }

    override fun regexpCheckOrNull(input: Expression, pattern: String): Expression {
        return RegexpCheck(input, pattern)
    }

    override fun removeSymbols(input: Expression, toRemove: Expression): Expression {
        // translate with an empty replacement deletes every character listed in toRemove. Example:
        // translate('a-b.c', '-.', '') gives 'abc'.
        return CustomFunction("translate", input, toRemove, SQLLiteralConstants.emptyStringLiteral)
    }

    override fun repeat(input: Expression, count: Expression): Expression {
        return super.repeat(input, castLongToInt(count))
    }

    override fun right(str: Expression, len: Expression): Expression {
        return super.right(str, castLongToInt(len))
    }

    override fun rightPad(input: Expression, padding: Expression, targetLength: Expression): Expression {
        return super.rightPad(input, padding, castLongToInt(targetLength))
    }

    /**
     * Each unit defaults to 0 and every argument goes through castLongToInt, so callers only name
     * the unit they set.
     */
    private fun makeInterval(
        year: Expression = longLiteral(0), month: Expression = longLiteral(0),
        week: Expression = longLiteral(0), day: Expression = longLiteral(0),
        hour: Expression = longLiteral(0), minute: Expression = longLiteral(0),
        second: Expression = longLiteral(0)
    ): Expression = CustomFunction(
        "make_interval", *listOf(year, month, week, day, hour, minute, second).map { castLongToInt(it) }.toTypedArray()
    )

    /**
     * Adds an interval to date, choosing its unit by comparing field with the upper-case names.
     * QUARTER becomes months times 3, so 2 quarters add 6 months. A field that matches none of the
     * names falls to Else and the value is read as seconds.
     */
    override fun dateAdd(field: Expression, addValue: Expression, date: Expression): Expression {
        return CustomOperator(
            "+", date,
            CaseWhen(field)
                .When(stringLiteral("YEAR"), makeInterval(year = addValue))
                .When(stringLiteral("QUARTER"), makeInterval(month = TimesOp(addValue, longLiteral(3L))))
                .When(stringLiteral("MONTH"), makeInterval(month = addValue))
                .When(stringLiteral("WEEK"), makeInterval(week = addValue))
                .When(stringLiteral("DAY"), makeInterval(day = addValue))
                .When(stringLiteral("HOUR"), makeInterval(hour = addValue))
                .When(stringLiteral("MINUTE"), makeInterval(minute = addValue))
                .Else(makeInterval(second = addValue))
        )
    }

    override fun dateTimeDiff(field: Expression, dateTime1: Expression, dateTime2: Expression): Expression {
        return dateDiff(field, dateTime1, dateTime2)
    }

    override fun dateDiff(field: Expression, date1: Expression, date2: Expression): Expression {
        // The unit name is lower-cased before the base implementation sees it. dateTimeDiff goes
        // through here too, and timeDiff lower-cases the same way.
        return super.dateDiff(LowerCase(field), date1, date2)
    }

    override fun timeDiff(field: Expression, time1: Expression, time2: Expression): Expression {
        return super.timeDiff(LowerCase(field), time1, time2)
    }

    override fun dayName(dateTime: Expression): Expression {
        // The FM prefix stops to_char from blank-padding the day name to a fixed width. monthName
        // uses the same prefix.
        return CustomFunction("to_char", dateTime, stringLiteral("FMDay"))
    }

    override fun dayOfMonth(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("day"), dateTime)
    }

    override fun dayOfWeek(dateTime: Expression): Expression {
        // isodow numbers weekdays from Monday = 1 to Sunday = 7.
        return CustomFunction("date_part", stringLiteral("isodow"), dateTime)
    }

    override fun dayOfYear(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("doy"), dateTime)
    }

    override fun hour(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("hour"), dateTime)
    }

    override fun makeDate(year: Expression, month: Expression, day: Expression): Expression {
        // Every part is cast to int, as make_date requires. makeDateTime and makeTime do the same
        // for make_timestamptz and make_time.
        return CustomFunction("make_date", *listOf(year, month, day).map { castLongToInt(it) }.toTypedArray())
    }

    override fun makeDateTime(
        year: Expression, month: Expression, day: Expression, hour: Expression,
        minute: Expression, second: Expression
    ): Expression {
        return CustomFunction(
            "make_timestamptz",
            *listOf(year, month, day, hour, minute, second).map { castLongToInt(it) }.toTypedArray()
        )
    }

    override fun makeTime(hour: Expression, minute: Expression, second: Expression): Expression {
        // The make_time result is additionally cast to the Time primitive type.
        return Cast(
            CustomFunction(
                "make_time",
                *listOf(hour, minute, second).map { castLongToInt(it) }.toTypedArray()
            ),
            PrimitiveType.Time
        )
    }

    override fun minute(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("minute"), dateTime)
    }

    override fun month(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("month"), dateTime)
    }

    override fun monthName(dateTime: Expression): Expression {
        return CustomFunction("to_char", dateTime, stringLiteral("FMMonth"))
    }

    override fun now(): Expression {
        return Now()
    }

    override fun parseGarrovioDate(
        str: Expression, format: Expression, location: Expression,
        systemSchema: String
    ): Expression {
        return CustomFunction("try_to_date", str, format)
    }

    override fun parseGarrovioDateTime(
        str: Expression, format: Expression, location: Expression,
        systemSchema: String
    ): Expression {
        // The format is cast to String before it is passed to the database function
        // try_to_timestamp, and the result is marked nullable. parseGarrovioDate calls try_to_date
        // with the arguments as given.
        return CustomFunction("try_to_timestamp", str, Cast(format, PrimitiveType.String), nullable = true)
    }

    override fun quarter(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("quarter"), dateTime)
    }

    override fun second(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("second"), dateTime)
    }

    fun timeTrunc(field: Expression, dateTime: Expression): Expression {
        return CustomFunction("timetrunc", LowerCase(field), dateTime)
    }

    override fun today(): Expression {
        return Today()
    }

    override fun week(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("week"), dateTime)
    }

    override fun year(dateTime: Expression): Expression {
        return CustomFunction("date_part", stringLiteral("year"), dateTime)
    }

    override fun median(expr: Expression): Expression {
        // The median is the percentile at fraction 0.5.
        return Percentile(expr, doubleLiteral(0.5))
    }

    override fun mode(expr: Expression): Expression {
        return Mode(expr)
    }

    override fun setTimezone(location: String?): String {
        // Returns a fixed statement; SET LOCAL keeps UTC only until the current transaction ends.
        return "SET LOCAL TIME ZONE 'UTC'"
    }

    override fun jsonCast(e: Expression, builder: QueryBuilder) {
        // Writes CAST(<e> as jsonb) straight into the builder instead of returning an expression.
        builder {
            +"CAST("
            +e
            +" as jsonb)"
        }
    }

    override fun nextVal(seq: Sequence, builder: QueryBuilder) {
        builder {
            // Produces NEXTVAL('<identifier>'), so the sequence name is passed to NEXTVAL as a
            // string literal.
            append("NEXTVAL('", seq.identifier, "')")
        }
    }

    override fun groupConcat(expr: GroupConcat, queryBuilder: QueryBuilder) {
        // Each unsupported option throws before any SQL is written, so nothing partial reaches the
        // builder.
        if (expr.orderBy.isNotEmpty())
            throwUnsupportedException("PostgreSQL doesn't support ORDER BY in STRING_AGG function.")
        if (expr.distinct)
            throwUnsupportedException("PostgreSQL doesn't support DISTINCT in STRING_AGG function.")
        if (expr.separator == null)
            throwUnsupportedException("PostgreSQL requires explicit separator in STRING_AGG function.")

        queryBuilder {
            // The separator is read again here; the elvis branch throws if it became null after
            // the check above. It is written between single quotes as given.
            append("STRING_AGG(", expr.expr, ", '", expr.separator ?: throw IllegalArgumentException("Expression separator was changed after check"), "')")
        }
    }

    /**
     * Writes CAST(, then the inner expression, then AS <target sql type>). The inner part depends
     * on the source and target types.
     */
    override fun cast(expr: ExpressionWithType, type: IColumnType, builder: QueryBuilder): Unit = builder {
        +"CAST("
        // A Boolean to Long cast nests an int cast first, giving CAST(CAST(x AS <int type>) AS
        // <long type>), because PostgreSQL casts boolean to integer but not directly to bigint.
        if (type is LongColumnType && expr.columnType is BooleanColumnType) {
            cast(expr, IntegerColumnType(), builder)
        } else if (type is FloatColumnType) {
            // Float targets get the inner expression wrapped in NumericCast before the outer cast.
            NumericCast(expr.expression).toQueryBuilder(builder)
        } else {
            +expr.expression
        }

        // The SQL type name comes from the column type, resolved against db.
        append(" AS ", type.sqlType(db), ")")
    }

    /**
     * Appended by insert only when ignore is requested. It skips every row that conflicts with any
     * unique constraint.
     */
    private const val onConflictIgnore = "ON CONFLICT DO NOTHING"

    override fun insert(
        db: Database, ignore: Boolean, table: Table, columns: List<Column>, expr: String,
        targetKey: Expression?, useLogicalNames: Boolean
    ): String {
        // The base statement is always built with ignore off; the PostgreSQL conflict clause is
        // appended afterwards.
        val def = super.insert(db, false, table, columns, expr, targetKey, useLogicalNames)
        return if (ignore)
            "$def $onConflictIgnore"
        else
            def
    }

    override fun merge(
        db: Database, sourceTable: Table, target: Table, targetFields: List<String>, query: Query,
        sourceKey: Expression, targetKey: Expression, where: Expression?
    ): String {
        // Builds WITH <source>(COL0..COLn-1) AS (SELECT * FROM (<query>) t), then INSERT INTO
        // target SELECT * FROM <source> ON CONFLICT (<key>) DO UPDATE SET "f" = EXCLUDED."f" for
        // each target field, with an optional WHERE. Example: with two non-id source columns the
        // CTE reads <source>(COL0, COL1). targetKey must be a Column, or the cast throws.
        val queryBuilder = QueryBuilder(db)
        with(queryBuilder) {
            +"WITH "
            +sourceTable.tableName
            +"("
            // renaming columns to create a new table with column names independent of any logical stuff
            sourceTable.filterOutIdColumns().forEachIndexed { index, _ ->
                if (index > 0) {
                    +", "
                }
                +"COL$index"
            }
            +") AS (SELECT * FROM ("
            // The query must produce as many columns as the source has non-id columns, since the
            // CTE column list renames them by position.
            query.appendSQL(queryBuilder)
            +") t)"

            +" INSERT INTO "
            // Rows from the CTE are inserted by position into the target, so the column order of
            // the query must match the target's.
            target.describe(this)

            +(" SELECT * FROM " + sourceTable.tableName)

            +" ON CONFLICT ("
            +db.identity(targetKey as Column, true)
            +")"
            +" DO UPDATE SET "
            // EXCLUDED refers to the row that failed to insert, so each listed field is
            // overwritten with its incoming value. The field names are written in double quotes as
            // given.
            targetFields.forEachIndexed { index, f ->
                if (index > 0) {
                    +", "
                }
                +"\"$f\" = EXCLUDED.\"$f\""
            }
            // The WHERE applies to the DO UPDATE part, so conflicting rows that fail it are left
            // unchanged.
            if (where != null) {
                +" WHERE "
                +where
            }
        }
        return queryBuilder.toString()
    }

    override fun update(
        db: Database,
        target: Table,
        columnsAndValues: List<Pair<Column, Any?>>,
        limit: Int?,
        where: Op?
    ): String {
        if (limit != null) {
            throwUnsupportedException("PostgreSQL doesn't support LIMIT in UPDATE clause.")
        }
        return super.update(db, target, columnsAndValues, limit, where)
    }

    override fun update(
        db: Database,
        targets: Join,
        columnsAndValues: List<Pair<Column, Any?>>,
        limit: Int?,
        where: Op?
    ): String {
        val queryBuilder = QueryBuilder(db)
        if (limit != null) {
            throwUnsupportedException("PostgreSQL doesn't support LIMIT in UPDATE clause.")
        }

        // Every assigned column must belong to the same table. Columns from two tables, or an
        // empty list, make singleOrNull return null, which throws.
        val tableToUpdate = columnsAndValues.map { it.first.table }.distinct().singleOrNull()
            ?: throwUnsupportedException("PostgreSQL supports a join updates with a single table columns to update.")

        with(queryBuilder) {
            +"UPDATE "
            tableToUpdate.describe(this)
            +" SET "
            columnsAndValues.appendTo(this) { (column, value) ->
                append("${db.identity(column)}=")
                registerArgument(column, value)
            }
            +" FROM "
            // The updated table is left out of FROM, because listing it there would add a second,
            // separate reference to it. Example: targets A join B, setting A.x, gives UPDATE A SET
            // x=? FROM B WHERE <A-B condition>.
            if (targets.table != tableToUpdate)
                targets.table.describe(this)
            // Join parts are written as a comma list, turning the join into the FROM clause of the
            // UPDATE.
            targets.joinParts.appendTo(this, ",") { joinPart ->
                if (joinPart.joinPart != tableToUpdate) {
                    joinPart.joinPart.describe(this)
                }
            }
            +" WHERE "
            // The join conditions move into WHERE, joined by AND, since this form of UPDATE has no
            // ON clauses.
            targets.joinParts.appendTo(this, " AND ") { joinPart ->
                joinPart.appendConditions(this)
            }

            where?.let {
                +" AND "
                // The caller's filter is ANDed after the join conditions.
                append(it)
            }
        }

        return queryBuilder.toString()
    }

    override fun replace(
        db: Database,
        table: Table,
        data: List<ExpressionSqlArgument>
    ): String {
        // Registers every supplied value as a bound argument inside a single VALUES (...) tuple.
        // With empty data the text stays empty.
        val builder = QueryBuilder(db)
        val sql = if (data.isEmpty()) "" else
            data.appendTo(builder, prefix = "VALUES (", postfix = ")") { (col, value) ->
                registerArgument(col, value)
            }.toString()
        val columns = data.map { (column, _) -> column }
        val def = super.insert(db, ignore = false, table, columns, expr = sql, null, useLogicalNames = false)
        // The primary key columns form the conflict target, so a table without a primary key
        // throws after the insert text has been built.
        val pk = table.primaryKey
        val uniqueCols = pk?.columns
        if (uniqueCols == null || uniqueCols.isEmpty())
            throwUnsupportedException("PostgreSQL replace table must supply at least one primary key.")
        // Each supplied column is overwritten from EXCLUDED, so a conflicting primary key replaces
        // the row's values. Example: columns id and name give ON CONFLICT (id) DO UPDATE SET
        // name=EXCLUDED.name, id=EXCLUDED.id.
        return def + "ON CONFLICT (${uniqueCols.joinToString(transform = PostgreSQLFunctionProviderReplaceConflictKeyClosure(db))}) DO UPDATE SET " + columns.joinToString { column ->
            db.identity(column).let { identity ->
                "$identity=EXCLUDED.$identity"
            }
        }
    }

    override fun delete(db: Database, ignore: Boolean, table: Table, where: String?, limit: Int?): String {
        if (limit != null) {
            throwUnsupportedException("PostgreSQL doesn't support LIMIT in DELETE clause.")
        }
        return super.delete(db, ignore, table, where, limit)
    }

    override fun valueToString(col: Column, str: String): String {
        // String columns are quoted and each single quote is doubled, so it's becomes 'it''s'.
        // Values of other column types are returned as given.
        return if (col.columnType is StringColumnType)
            "'${str.replace("'", "''")}'"
        else
            str
    }

    override fun importValues(destinationTable: Table, values: List<ResultRow>, t: Transaction) {
        // Values are matched to columns by position: column i receives insertRow[i], so each row
        // must list its values in the order of the non-id columns.
        val insertColumns = destinationTable.filterOutIdColumns().distinct()

        // All rows go through one batchInsert call on the given transaction.
        destinationTable.batchInsert(t, values) { insertRow ->
            insertColumns.forEachIndexed { index, col ->
                set(col, insertRow[index])
            }
        }
    }
}
