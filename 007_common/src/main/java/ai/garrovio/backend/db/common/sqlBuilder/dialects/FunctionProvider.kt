package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.CustomOperator
import ai.garrovio.backend.db.common.sqlBuilder.DivideOp
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionSqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.GroupConcat
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.IsNullOp
import ai.garrovio.backend.db.common.sqlBuilder.Join
import ai.garrovio.backend.db.common.sqlBuilder.LowerCase
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.OrOp
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.Sequence
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.appendTo
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ArrayAccess
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Now
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.PriorToRandomSamplingQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.RandomSamplingQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.RandomSamplingQueryImpl
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Today
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.serialization.jsonpath.JsonPath
import kotlin.math.min

/**
 * The SQL functions and statements of a dialect. Functions with a standard SQL form build it from
 * the names in [namespace]; those that only a dialect knows how to write are abstract.
 */
abstract class FunctionProvider(val namespace: Namespace) {

    // region casts and SQL fragments

    /** Writes `CAST(expr AS type)`. */
    open fun cast(expr: ExpressionWithType, type: IColumnType, builder: QueryBuilder): Unit = builder {
        // Uses `expr.expression`, so the type carried by [expr] does not change the target; only
        // [type] is written.
        append("CAST(", expr.expression, " AS ", type.sqlType(db), ")")
    }

    /** Writes [expr] converted to [targetType]. */
    open fun convert(expr: Expression, targetType: IColumnType, builder: QueryBuilder): Unit = builder {
        append("CAST(", expr, " AS ", targetType.sqlType(db), ")")
    }

    /** Writes [e] as a JSON value. */
    open fun jsonCast(e: Expression, builder: QueryBuilder): Unit = builder {
        // The JSON type name comes from the dialect's data type provider, so one dialect can cast
        // to JSON and another to JSONB without overriding this.
        append("CAST(", e, " AS ", db.dialect.dataTypeProvider.jsonType(), ")")
    }

    /** Writes the next value of [seq]. */
    open fun nextVal(seq: Sequence, builder: QueryBuilder): Unit = builder {
        // Written as a suffix, `seq.NEXTVAL`; a dialect with the `NEXTVAL('seq')` function form
        // has to override this.
        append(seq.identifier, ".NEXTVAL")
    }

    /** Writes `GROUP_CONCAT([DISTINCT] expr [ORDER BY ...] [SEPARATOR 'sep'])`. */
    open fun groupConcat(expr: GroupConcat, queryBuilder: QueryBuilder): Unit = queryBuilder {
        append("GROUP_CONCAT(")
        if (expr.distinct) append("DISTINCT ")
        append(expr.expr)
        if (expr.orderBy.isNotEmpty()) {
            append(" ORDER BY ")
            // Each key is written as `expr ASC` or `expr DESC` from the enum name, so SortKind
            // names have to stay valid SQL keywords.
            expr.orderBy.toList().appendTo(this) { (e, sortKind) -> append(e, " ", sortKind.name) }
        }
        // Single quotes are doubled so the separator cannot end the literal early: `it's` becomes
        // `'it''s'`.
        expr.separator?.let { append(" SEPARATOR '", it.replace("'", "''"), "'") }
        append(")")
    }

    /** Writes [aggregation] computed over the rows where [whereExpr] holds. */
    open fun filter(aggregation: Expression, whereExpr: Expression, builder: QueryBuilder): Unit = builder {
        append(aggregation, " FILTER (WHERE ", whereExpr, ")")
    }

    /** Writes rows of values: `VALUES (a, b), (c, d)`. */
    open fun valuesInWithClause(values: List<List<Expression>>, builder: QueryBuilder): Unit = builder {
        append("VALUES ")
        // Each inner list becomes one parenthesised row: [[1, 2], [3, 4]] gives `VALUES (1, 2),
        // (3, 4)`.
        values.appendTo(this) { row -> row.appendTo(this, prefix = "(", postfix = ")") { append(it) } }
    }

    /** The statement that sets the session time zone to [location]; null when the dialect has none. */
    open fun setTimezone(location: String?): String? = null

    // endregion

    // region JSON

    /** The dialect's text of a JSON path. */
    abstract fun printJsonpath(path: JsonPath?): String

    /** The scalar at [jsonPath] in [input], as [targetType]. */
    abstract fun jsonExtract(input: Expression, jsonPath: Expression, targetType: ExpressionType?): Expression

    /** The object or array at [jsonPath] in [input]; every match as an array when [constructsArray]. */
    abstract fun jsonExtractStructure(
        input: Expression,
        jsonPath: Expression,
        typetargetType: ExpressionType?,
        constructsArray: Boolean,
    ): Expression

    /**
     * The element count of a JSON array expression.
     */
    abstract fun jsonArrayLength(array: Expression): Expression

    /** [input] text read as a JSON array, or NULL. */
    abstract fun parseArray(input: Expression): Expression

    /** [input] text read as a JSON object, or NULL. */
    abstract fun parseObject(input: Expression): Expression

    /**
     * Keys and values are never paired here; every element is passed as its own argument.
     */
    open fun jsonArray(values: Array<Expression>): Expression = CustomFunction(namespace.json_array, *values)

    /**
     * Pairs are flattened into alternating arguments: [(k1, v1), (k2, v2)] gives `json_object(k1,
     * v1, k2, v2)`.
     */
    open fun jsonObject(entries: List<Pair<Expression, Expression>>): Expression =
        CustomFunction(namespace.json_object, entries.flatMap { listOf(it.first, it.second) })

    /** The JSON type name of [expr]. */
    open fun jsonType(expr: Expression): Expression = CustomFunction(namespace.json_typeof, expr)

    open fun arrayAccess(input: Expression, index: Expression): Expression = ArrayAccess(input, index)

    abstract fun arrayToString(jsonb: Expression, delimiter: Expression): Expression

    // endregion

    // region text

    abstract fun toString(input: ExpressionWithType): Expression

    /**
     * Passes no column type, so the dialect has only the expression to go on.
     */
    fun toString(input: Expression): Expression = toString(ExpressionWithType(input, null as IColumnType?))

    open fun strlen(input: Expression): Expression = CustomFunction(namespace.length, input)
    open fun left(str: Expression, len: Expression): Expression = CustomFunction(namespace.left, str, len)
    open fun right(str: Expression, len: Expression): Expression = CustomFunction(namespace.right, str, len)
    /**
     * SQL takes `LPAD(text, length, padding)`, so the last two parameters are swapped when passed
     * on.
     */
    open fun leftPad(input: Expression, padding: Expression, targetLength: Expression): Expression =
        CustomFunction(namespace.lpad, input, targetLength, padding)
    /**
     * Same swap as [leftPad]: `RPAD(text, length, padding)`.
     */
    open fun rightPad(input: Expression, padding: Expression, targetLength: Expression): Expression =
        CustomFunction(namespace.rpad, input, targetLength, padding)
    open fun repeat(input: Expression, count: Expression): Expression = CustomFunction(namespace.repeat, input, count)
    open fun reverse(input: Expression): Expression = CustomFunction(namespace.reverse, input)
    open fun proper(input: Expression): Expression = CustomFunction(namespace.proper, input)
    open fun substring(input: Expression, start: Expression, length: Expression): Expression =
        CustomFunction(namespace.substring, input, start, length)
    open fun trim(input: Expression, toTrim: Expression): Expression = CustomFunction(namespace.trim, input, toTrim)
    open fun ltrim(input: Expression, toTrim: Expression): Expression = CustomFunction(namespace.ltrim, input, toTrim)
    open fun rtrim(input: Expression, toTrim: Expression): Expression = CustomFunction(namespace.rtrim, input, toTrim)

    /** Whether [str] holds [searchString], case counting. */
    abstract fun containsCaseSensitive(str: Expression, searchString: Expression): Expression

    /** Whether [str] holds [substr]; the case counts when [invokeKind] is true. */
    open fun contains(str: Expression, substr: Expression, invokeKind: Expression): Expression = CaseWhenElse(
        listOf(invokeKind to containsCaseSensitive(str, substr)),
        containsCaseSensitive(LowerCase(str), LowerCase(substr)),
    )

    /** [input] without any of the characters of [toRemove]. */
    abstract fun removeSymbols(input: Expression, toRemove: Expression): Expression

    /** Whether [input] is NULL or empty text. */
    open fun isMissing(input: Expression): Op = OrOp(listOf(IsNullOp(input), EqOp(input, stringLiteral(""))))

    // endregion

    // region regular expressions

    abstract fun regexpMatches(input: Expression, pattern: Expression, flags: Expression?): Expression
    abstract fun regexpLike(input: Expression, pattern: Expression, isCaseSensitive: Expression): Expression
    abstract fun regexpEscape(input: Expression): Expression
    abstract fun regexpSplit(
        input: Expression,
        delimiter: Expression,
        flags: Expression,
        maxNumberOfChunks: Expression,
        systemSchema: String,
    ): Expression

    /** [input] when it matches [pattern] completely, else NULL. */
    abstract fun regexpCheckOrNull(input: Expression, pattern: String): Expression

    /**
     * listOfNotNull drops a null [flags], so the function then gets three arguments, not a
     * trailing NULL.
     */
    open fun regexpReplace(input: Expression, pattern: Expression, replacement: Expression, flags: Expression? = null): Expression =
        CustomFunction(namespace.regexp_replace, listOfNotNull(input, pattern, replacement, flags))

    // endregion

    // region numbers

    open fun abs(value: Expression): Expression = CustomFunction(namespace.abs, value)
    open fun exp(value: Expression): Expression = CustomFunction(namespace.exp, value)
    open fun floor(value: Expression): Expression = CustomFunction(namespace.floor, value)
    open fun ln(value: Expression): Expression = CustomFunction(namespace.ln, value)
    open fun sign(value: Expression): Expression = CustomFunction(namespace.sign, value)
    open fun sqrt(value: Expression): Expression = CustomFunction(namespace.sqrt, value)
    open fun power(base: Expression, exponent: Expression): Expression = CustomFunction(namespace.power, base, exponent)
    open fun module(dividend: Expression, divisor: Expression): Expression = CustomFunction(namespace.mod, dividend, divisor)
    open fun round(value: Expression, digits: Expression): Expression = CustomFunction(namespace.round, value, digits)
    /**
     * The only function here flagged with side effects, since each call yields a different value.
     */
    open fun random(): Expression = CustomFunction(namespace.random, hasSideEffects = true)
    open fun pi(): Expression = CustomFunction(namespace.pi)
    open fun sin(value: Expression): Expression = CustomFunction(namespace.sin, value)
    open fun cos(value: Expression): Expression = CustomFunction(namespace.cos, value)
    open fun tan(value: Expression): Expression = CustomFunction(namespace.tan, value)
    open fun cot(value: Expression): Expression = CustomFunction(namespace.cot, value)
    open fun asin(value: Expression): Expression = CustomFunction(namespace.asin, value)
    open fun acos(value: Expression): Expression = CustomFunction(namespace.acos, value)
    open fun atan(value: Expression): Expression = CustomFunction(namespace.atan, value)
    open fun atan2(y: Expression, x: Expression): Expression = CustomFunction(namespace.atan2, y, x)
    open fun radians(value: Expression): Expression = CustomFunction(namespace.radians, value)
    open fun degrees(value: Expression): Expression = CustomFunction(namespace.degrees, value)
    open fun greatest(vararg values: Expression): Expression = CustomFunction(namespace.greatest, *values)
    open fun least(vararg values: Expression): Expression = CustomFunction(namespace.least, *values)

    /** The integer part of [dividend] / [divisor], rounded toward zero. */
    open fun quotient(dividend: Expression, divisor: Expression): Expression {
        // The dividend is cast to Float first so the division is never integer division, which
        // some dialects would already round.
        val division = DivideOp(Cast(dividend, PrimitiveType.Float), divisor)
        // sign × floor(abs) truncates toward zero, whereas floor alone rounds down. For -7 / 2 =
        // -3.5 this gives -1 × 3 = -3, not -4.
        return Cast(CustomOperator("*", sign(division), floor(abs(division))), PrimitiveType.Integer)
    }

    // endregion

    // region dates and times

    /** [date] moved by [addValue] units of [field] (`YEAR`, `MONTH`, `DAY`...). */
    abstract fun dateAdd(field: Expression, addValue: Expression, date: Expression): Expression
    /**
     * Dialects whose date and date-time arithmetic differ override this; by default all three
     * share [dateAdd].
     */
    open fun dateTimeAdd(field: Expression, addValue: Expression, dateTime: Expression): Expression = dateAdd(field, addValue, dateTime)
    open fun timeAdd(field: Expression, addValue: Expression, time: Expression): Expression = dateAdd(field, addValue, time)

    /** The number of [field] units from [date1] to [date2]. */
    open fun dateDiff(field: Expression, date1: Expression, date2: Expression): Expression =
        CustomFunction(namespace.datediff, field, date1, date2)
    /**
     * Abstract, unlike [dateDiff], because date-time differences need dialect-specific SQL.
     */
    abstract fun dateTimeDiff(field: Expression, dateTime1: Expression, dateTime2: Expression): Expression
    open fun timeDiff(field: Expression, time1: Expression, time2: Expression): Expression =
        CustomFunction(namespace.timediff, field, time1, time2)

    /** [dateTime] cut down to the start of its [field] unit. */
    open fun dateTrunc(field: Expression, dateTime: Expression): Expression = CustomFunction(namespace.date_trunc, field, dateTime)

    open fun dayName(dateTime: Expression): Expression = CustomFunction(namespace.dayname, dateTime)
    open fun dayOfMonth(dateTime: Expression): Expression = CustomFunction(namespace.day_of_month, dateTime)
    open fun dayOfWeek(dateTime: Expression): Expression = CustomFunction(namespace.day_of_week, dateTime)
    open fun dayOfYear(dateTime: Expression): Expression = CustomFunction(namespace.day_of_year, dateTime)
    open fun hour(dateTime: Expression): Expression = CustomFunction(namespace.hour, dateTime)
    open fun minute(dateTime: Expression): Expression = CustomFunction(namespace.minute, dateTime)
    open fun second(dateTime: Expression): Expression = CustomFunction(namespace.second, dateTime)
    open fun month(dateTime: Expression): Expression = CustomFunction(namespace.month, dateTime)
    open fun monthName(dateTime: Expression): Expression = CustomFunction(namespace.monthname, dateTime)
    open fun quarter(dateTime: Expression): Expression = CustomFunction(namespace.quarter, dateTime)
    open fun week(dateTime: Expression): Expression = CustomFunction(namespace.week, dateTime)
    open fun year(dateTime: Expression): Expression = CustomFunction(namespace.year, dateTime)

    /** The seconds from 1970-01-01 00:00 UTC to [dateTime]. */
    open fun epoch(dateTime: Expression): Expression = object : Expression() {
        // EXTRACT of a NULL date-time is NULL, so nullability follows the input.
        override val nullable: Boolean get() = dateTime.nullable

        // Written directly, not through [namespace], because `EXTRACT(EPOCH FROM x)` is a keyword
        // form, not a function call.
        override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder { append("EXTRACT(EPOCH FROM ", dateTime, ")") }
    }

    /** [dateTime] as text in the dialect's [format]. */
    open fun format(dateTime: Expression, format: Expression): Expression = CustomFunction(namespace.formatdatetime, dateTime, format)

    open fun makeDate(year: Expression, month: Expression, day: Expression): Expression =
        CustomFunction(namespace.makeDate, year, month, day)
    open fun makeDateTime(
        year: Expression, month: Expression, day: Expression,
        hour: Expression, minute: Expression, second: Expression,
    ): Expression = CustomFunction(namespace.makeDateTime, year, month, day, hour, minute, second)
    open fun makeTime(hour: Expression, minute: Expression, second: Expression): Expression =
        CustomFunction(namespace.makeTime, hour, minute, second)

    open fun now(): Expression = Now()
    open fun today(): Expression = Today()

    /** [str] read as a date in [format] (a dialect pattern), or NULL when it does not fit. */
    abstract fun parseGarrovioDate(
        str: Expression,
        format: Expression,
        location: Expression = stringLiteral(""),
        systemSchema: String,
    ): Expression

    /** [str] read as a date-time in [format] (a dialect pattern), or NULL when it does not fit. */
    abstract fun parseGarrovioDateTime(
        str: Expression,
        format: Expression,
        location: Expression = stringLiteral(""),
        systemSchema: String,
    ): Expression

    // endregion

    // region aggregations

    open fun any(expr: Expression): Expression = CustomFunction(namespace.any, expr)
    /**
     * Collects the group into a JSON array through json_agg.
     */
    open fun array(expr: Expression): Expression = CustomFunction(namespace.json_agg, expr)
    open fun avg(expr: Expression): Expression = CustomFunction(namespace.avg, expr)
    open fun max(expr: Expression): Expression = CustomFunction(namespace.max, expr)
    open fun min(expr: Expression): Expression = CustomFunction(namespace.min, expr)
    open fun sum(expr: Expression): Expression = CustomFunction(namespace.sum, expr)
    open fun median(expr: Expression): Expression = CustomFunction(namespace.median, expr)
    open fun mode(expr: Expression): Expression = CustomFunction(namespace.mode, expr)
    /**
     * Sample, not population, statistics: they divide by n - 1, so a group of one row gives NULL.
     */
    open fun stdDev(expr: Expression): Expression = CustomFunction(namespace.stddev_samp, expr)
    open fun variance(expr: Expression): Expression = CustomFunction(namespace.var_samp, expr)

    // endregion

    // region queries and statements

    /** The value of [column] in the first row of [table] where [cond] holds. */
    abstract fun selectExpression(column: Column, table: Table, cond: Expression): Expression

    /** Selects [selectColumns] from [sourceTable], one row per element of the arrays at the given select positions. */
    abstract fun expandArraysQuery(
        arraysToExpand: List<Pair<Int, FieldType>>,
        sourceTable: Table?,
        selectColumns: List<Expression>,
        insertColumns: List<Column>,
    ): Query

    /** One row per element of [arrayToUnnest], with [additionalSelectedColumns]. */
    abstract fun unnestArrayLiteralQuery(
        arrayToUnnest: Expression,
        elementType: FieldType,
        additionalSelectedColumns: List<Expression>,
        insertColumns: List<Column>,
    ): Query

    /** The first [SampleSettings.samplingSizeOrDefault] rows of [source], with the draft meta values. */
    open fun newFirstRowsSampleQuery(
        source: Table,
        toSelect: List<Expression>,
        sampleSettings: SampleSettings,
        nodeIsDraft: Boolean,
        whereBuilder: Op?,
        destinationTableColumns: List<Column>,
    ): Query = source.addMetaAndSelect(toSelect, whereBuilder = whereBuilder).limit(sampleSettings.samplingSizeOrDefault)

    /**
     * A random sample of about [SampleSettings.samplingSizeOrDefault] rows of [source], drawn with the seed of
     * [sampleSettings]. Views cannot be sampled directly: they are copied first into a table of [systemSchema]
     * (the prior query), which the clean-up statement drops.
     */
    internal open fun newRandomSampleQuery(
        source: Table,
        toSelect: List<Expression>,
        sampleSettings: SampleSettings,
        nodeIsDraft: Boolean,
        whereBuilder: Op?,
        destinationTableColumns: List<Column>,
        systemSchema: String,
        transaction: Transaction,
        sourceTableType: TableType,
    ): RandomSamplingQueryImpl {
        val sampleSize = sampleSettings.samplingSizeOrDefault
        // With a filter the filtered selection is counted, so the percentage is relative to the
        // rows that can actually be drawn.
        val rowsCount = (if (whereBuilder == null) source.selectAll() else source.addMetaAndSelect(toSelect, whereBuilder = whereBuilder)).count(transaction)
        // Example: a sample of 1000 over 4000 rows gives 25.0. It is capped at 100 when the sample
        // exceeds the rows, and an empty source gives 100 rather than dividing by zero.
        val percent = if (rowsCount == 0L) 100.0 else min(100.0, sampleSize * 100.0 / rowsCount)
        // Without a seed, 0 is used, so an unseeded sample repeats the same rows.
        val seed = sampleSettings.samplingSeed ?: 0
        // Views and filtered sources are first copied into a table by the prior query, and that
        // table is then sampled.
        val usePriorQuery = sourceTableType == TableType.VIEW || whereBuilder != null
        // The name is unique per transaction; dashes become underscores, so id `a-b` gives
        // `SAMPLING_a_b`. An empty system schema is filtered out so the name gets no leading dot.
        val samplingTableName = listOf(systemSchema, transaction.db.identifierManager.quote("SAMPLING_${transaction.id.replace("-", "_")}"))
            .filter { it.isNotEmpty() }.joinToString(".")
        // Percentage sampling only approximates the size, so the limit caps the sample at
        // [sampleSize] rows.
        val query = RandomSamplingQuery(
            samplingTableName, toSelect, source, percent.toString(), seed, nodeIsDraft, usePriorQuery, destinationTableColumns,
        ).limit(sampleSize)
        // Without a prior query no table is created, so there is nothing to clean up.
        if (!usePriorQuery) return RandomSamplingQueryImpl(query)
        val priorQuery = PriorToRandomSamplingQuery(samplingTableName, toSelect, source, nodeIsDraft, whereBuilder, destinationTableColumns)
        // IF EXISTS lets clean-up run even when the prior query never created the table.
        return RandomSamplingQueryImpl(query, priorQuery, "DROP TABLE IF EXISTS $samplingTableName")
    }

    /** `INSERT [IGNORE] INTO table (columns) expr`. */
    open fun insert(
        db: Database,
        ignore: Boolean,
        table: Table,
        columns: List<Column>,
        expr: String,
        targetKey: Expression?,
        useLogicalNames: Boolean,
    ): String {
        // With no columns no list is written, and the rows of [expr] have to supply every column
        // in table order.
        val columnsExpr = if (columns.isEmpty()) "" else columns.joinToString(prefix = "(", postfix = ")") { db.identity(it, useLogicalNames) }
        val ignoreExpr = if (ignore) " IGNORE" else ""
        return "INSERT$ignoreExpr INTO ${table.pathWithCaseUnchanged(db)} $columnsExpr $expr"
    }

    /** Inserts the rows of [query] into [target], updating [targetFields] of the rows whose [targetKey] already holds the [sourceKey]. */
    abstract fun merge(
        db: Database,
        sourceTable: Table,
        target: Table,
        targetFields: List<String>,
        query: Query,
        sourceKey: Expression,
        targetKey: Expression,
        where: Expression?,
    ): String

    /** `UPDATE table SET column = value, ... [WHERE where] [LIMIT limit]`. */
    open fun update(db: Database, target: Table, columnsAndValues: List<Pair<Column, Any?>>, limit: Int?, where: Op?): String {
        val builder = QueryBuilder(db)
        builder {
            append("UPDATE ")
            target.describe(this)
            append(" SET ")
            columnsAndValues.appendTo(this) { (column, value) ->
                append(db.identity(column), "=")
                // The value is registered as an argument with its column rather than appended as
                // text.
                registerArgument(column, value)
            }
            where?.let { append(" WHERE ", it) }
            // LIMIT follows WHERE, as the SQL grammar requires.
            limit?.let { append(" LIMIT ", it.toString()) }
        }
        return builder.toString()
    }

    /** The same update over the tables of [targets]. */
    abstract fun update(db: Database, targets: Join, columnsAndValues: List<Pair<Column, Any?>>, limit: Int?, where: Op?): String

    /** Inserts the row [data] into [table], replacing the row with the same primary key. */
    abstract fun replace(db: Database, table: Table, data: List<ExpressionSqlArgument>): String

    /** `DELETE [IGNORE] FROM table [WHERE where] [LIMIT limit]`. */
    open fun delete(db: Database, ignore: Boolean, table: Table, where: String?, limit: Int?): String = buildString {
        // [where] is raw SQL text and is appended unchanged.
        append("DELETE")
        if (ignore) append(" IGNORE")
        append(" FROM ", table.pathWithCaseUnchanged(db))
        where?.let { append(" WHERE ", it) }
        limit?.let { append(" LIMIT ", it) }
    }

    /** A cell read from a file, written as SQL text for [col]. */
    abstract fun valueToString(col: Column, str: String): String

    /** Inserts [values] (rows matching the non-id columns of [destinationTable]) in [t]. */
    abstract fun importValues(destinationTable: Table, values: List<ResultRow>, t: Transaction)

    // endregion

    /** A dialect's way of comparing text in [match][ai.garrovio.backend.db.common.sqlBuilder.IExpressionBuilder.match]. */
    interface MatchMode
}
