/*
 * Builds Snowflake SQL for the expressions and statements the common query builder requests.
 * Scalar operations become trees of `CustomFunction`, `Cast` and CASE nodes. JSON paths are
 * printed in the form `GET_PATH` reads. MERGE, replace and join-update statements are assembled as
 * text in a `QueryBuilder`, which registers value arguments. Array expansion returns the two
 * `Query` classes at the end of the file, which read each flattened element through
 * `appendElement`. Options this dialect rejects (IGNORE, LIMIT on UPDATE or DELETE, JSON path
 * parts with no `GET_PATH` form) raise through `throwUnsupportedException`.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.CaseWhen
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.CustomFunction
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionSqlArgument
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.GroupConcat
import ai.garrovio.backend.db.common.sqlBuilder.Join
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.QueryBuilder
import ai.garrovio.backend.db.common.sqlBuilder.ResultRow
import ai.garrovio.backend.db.common.sqlBuilder.StringColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.appendTo
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Count
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.SelectExpression
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.UnnestArrayLiteralQuery
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.exceptions.throwUnsupportedException
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.serialization.jsonpath.Access
import ai.garrovio.types.serialization.jsonpath.ArrayElement
import ai.garrovio.types.serialization.jsonpath.EmptyPath
import ai.garrovio.types.serialization.jsonpath.GlobalRoot
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.MainRoot
import ai.garrovio.types.serialization.jsonpath.OneProperty

/**
 * Snowflake's SQL. JSON values are `VARIANT`s read with `GET_PATH`; arrays are expanded with `LATERAL FLATTEN`;
 * splitting by a regular expression calls the `GARROVIO_REGEXP_SPLIT` function that [SnowflakeConnectorImpl]
 * creates in the connector's system schema.
 */
object SnowflakeFunctionProvider : FunctionProvider(SnowflakeNamespace) {
    /**
     * A key matching this pattern is printed bare after a dot; any other key, such as "c d", is
     * double-quoted.
     */
    private val plainPathKey = Regex("[A-Za-z_][A-Za-z0-9_]*")
    /**
     * A single capture group holding one regex metacharacter; `regexpEscape` rewrites each match
     * through the back-reference to group 1.
     */
    private val escapePattern = stringLiteral("([!$()*+.:<=>?\\[\\\\\\]^{|}-])")

    /** The date and time parts of the application, as Snowflake names them. */
    private val dateParts = listOf("YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND")

    /**
     * Index 0 is Monday; `dayName` compares against index + 1, so day number 1 gives Monday and 7
     * gives Sunday.
     */
    private val dayNames = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

    /** `function(part, ...)` for the part named by [field], which may be computed: a CASE over the known parts. */
    private fun byDatePart(field: Expression, build: (Expression) -> Expression): Expression {
        // The CASE compares [field] with each exact part name, so a name outside `dateParts`, or a
        // different spelling such as 'year', ends in the ELSE NULL.
        val case = CaseWhen(field)
        // Each branch is built with the part as a literal, so the Snowflake function gets a
        // constant part even when [field] is computed; e.g. 'MONTH' selects `build('MONTH')`.
        dateParts.forEach { case.When(stringLiteral(it), build(stringLiteral(it))) }
        return case.Else(Null)
    }

    /** The path of [path] as `GET_PATH` reads it: `a.b[0]."c d"`; filters, wildcards and recursion have no such form. */
    override fun printJsonpath(path: JsonPath?): String = when (path) {
        // The root cases strip the leading dot so the path starts with a key: `$.a.b[0]` prints as
        // `a.b[0]`. A key flagged `isString` is always quoted, and an embedded double quote is
        // doubled.
        null, EmptyPath -> ""
        is MainRoot -> printJsonpath(path.value).removePrefix(".")
        is GlobalRoot -> printJsonpath(path.subscript).removePrefix(".")
        is Access -> printJsonpath(path.operation) + printJsonpath(path.nextSubscript)
        is OneProperty ->
            if (!path.isString && plainPathKey.matches(path.name)) ".${path.name}"
            else ".\"${path.name.replace("\"", "\"\"")}\""
        is ArrayElement -> "[${path.value}]"
        else -> throwUnsupportedException("Snowflake paths do not support $path")
    }

    /**
     * Text targets, and a null target, read the value with `AS_VARCHAR`. Date and time targets
     * cast that text. Any other target casts the `VARIANT` itself.
     */
    override fun jsonExtract(input: Expression, jsonPath: Expression, targetType: ExpressionType?): Expression {
        val value = CustomFunction(namespace.json_extract, input, jsonPath, nullable = true)
        return when (targetType) {
            null, PrimitiveType.String -> CustomFunction("AS_VARCHAR", value, nullable = true)
            PrimitiveType.Date, PrimitiveType.Time, PrimitiveType.DateTime ->
                Cast(CustomFunction("AS_VARCHAR", value, nullable = true), targetType)
            else -> Cast(value, targetType)
        }
    }

    override fun jsonExtractStructure(
        input: Expression,
        jsonPath: Expression,
        typetargetType: ExpressionType?,
        constructsArray: Boolean,
    ): Expression {
        // With [constructsArray], the structure is wrapped by `ARRAY_CONSTRUCT_COMPACT`, which
        // leaves out a NULL element.
        val value = CustomFunction(namespace.json_extract_structure, input, jsonPath, nullable = true)
        return if (constructsArray) CustomFunction("ARRAY_CONSTRUCT_COMPACT", value) else value
    }

    /**
     * The JSON array-length function is taken from the namespace and marked nullable.
     */
    override fun jsonArrayLength(array: Expression): Expression = CustomFunction(namespace.json_array_length, array, nullable = true)

    /**
     * The input is turned to text and parsed with `TRY_PARSE_JSON`; the parsed value is kept only
     * when [check] holds for it, otherwise NULL. For example, `parseArray` on '{"a":1}' gives
     * NULL. The parse expression appears twice in the CASE.
     */
    private fun parsedIf(input: Expression, check: String): Expression {
        val parsed = CustomFunction("TRY_PARSE_JSON", CustomFunction("TO_VARCHAR", input), nullable = true)
        return CaseWhenElse(listOf(CustomFunction(check, parsed) to parsed), Null)
    }

    /**
     * Keeps the parsed value only when it is a JSON array.
     */
    override fun parseArray(input: Expression): Expression = parsedIf(input, "IS_ARRAY")

    /**
     * Keeps the parsed value only when it is a JSON object.
     */
    override fun parseObject(input: Expression): Expression = parsedIf(input, "IS_OBJECT")

    /**
     * Joins the array's elements with [delimiter], using the namespace's function.
     */
    override fun arrayToString(jsonb: Expression, delimiter: Expression): Expression =
        CustomFunction(namespace.arrayToString, jsonb, delimiter)

    /**
     * Arrays and objects become JSON text through `TO_JSON`; every other type is cast to a string.
     */
    override fun toString(input: ExpressionWithType): Expression = when (input.type) {
        is ArrayType, is ObjectType -> CustomFunction("TO_JSON", input.expression)
        else -> Cast(input, PrimitiveType.String)
    }

    /**
     * Uses the namespace's contains function.
     */
    override fun containsCaseSensitive(str: Expression, searchString: Expression): Expression =
        CustomFunction(namespace.contains, str, searchString)

    /**
     * The third argument is an empty replacement, so the characters matched by [toRemove] are
     * deleted.
     */
    override fun removeSymbols(input: Expression, toRemove: Expression): Expression =
        CustomFunction(namespace.remove_symbols, input, toRemove, stringLiteral(""))

    /**
     * Searches from position 1 for occurrence 1; with no flags given, "c" (case-sensitive) is
     * passed.
     */
    override fun regexpMatches(input: Expression, pattern: Expression, flags: Expression?): Expression =
        CustomFunction(namespace.regexp_matches, input, pattern, longLiteral(1), longLiteral(1), flags ?: stringLiteral("c"))

    /** Whether [pattern] matches a part of [input], as PostgreSQL's `~`: `REGEXP_LIKE` would need the whole text to match. */
    override fun regexpLike(input: Expression, pattern: Expression, isCaseSensitive: Expression): Expression {
        // `REGEXP_INSTR` with return option 0 gives the start position of the first match, or 0
        // when there is none, so a value greater than 0 means a match somewhere in the text.
        fun found(parameters: String) = with(ExpressionBuilder) {
            CustomFunction("REGEXP_INSTR", input, pattern, longLiteral(1), longLiteral(1), longLiteral(0), stringLiteral(parameters))
                .greater(longLiteral(0))
        }
        // Only a true [isCaseSensitive] uses "c"; false or NULL falls to the case-insensitive "i".
        return CaseWhenElse(listOf(isCaseSensitive to found("c")), found("i"))
    }

    /**
     * Each character captured by `escapePattern` is written back through the back-reference `\1`,
     * preceded by an escaping backslash.
     */
    override fun regexpEscape(input: Expression): Expression =
        regexpReplace(input, escapePattern, stringLiteral("\\\\\\1"))

    override fun regexpSplit(
        input: Expression,
        delimiter: Expression,
        flags: Expression,
        maxNumberOfChunks: Expression,
        systemSchema: String,
    ): Expression {
        // With an empty [systemSchema] the name is unqualified and resolves in the session's
        // current schema. Otherwise it is qualified, as `createSnowflakeUdfs` creates it there.
        // Arguments follow the function's order: text, delimiter, flags, max chunks.
        val name = if (systemSchema.isEmpty()) namespace.regexp_split else "$systemSchema.${namespace.regexp_split}"
        return CustomFunction(name, input, delimiter, flags, maxNumberOfChunks)
    }

    /** [input] when [pattern] matches all of it: `REGEXP_LIKE` matches the whole text. */
    override fun regexpCheckOrNull(input: Expression, pattern: String): Expression {
        // Constructing a `Regex` throws on a malformed pattern before any SQL is built; the object
        // itself is discarded.
        Regex(pattern) // fails early on an invalid pattern
        // The pattern is embedded as a string literal; the CASE returns [input] on a match and
        // NULL otherwise.
        return CaseWhenElse(listOf(CustomFunction(namespace.regexp_like, input, stringLiteral(pattern)) to input), Null)
    }

    /**
     * `UNIFORM(0.0, 1.0, RANDOM())` draws a double between 0 and 1. `hasSideEffects` marks that
     * each evaluation may differ.
     */
    override fun random(): Expression =
        CustomFunction("UNIFORM", doubleLiteral(0.0), doubleLiteral(1.0), CustomFunction(namespace.random), hasSideEffects = true)

    /**
     * Adds [addValue] units of the part named by [field], chosen through the CASE in `byDatePart`.
     */
    override fun dateAdd(field: Expression, addValue: Expression, date: Expression): Expression =
        byDatePart(field) { part -> CustomFunction(namespace.dateadd, part, addValue, date) }

    /**
     * Counts the units of the part named by [field] between the two dates, chosen through the CASE
     * in `byDatePart`.
     */
    override fun dateDiff(field: Expression, date1: Expression, date2: Expression): Expression =
        byDatePart(field) { part -> CustomFunction(namespace.datediff, part, date1, date2) }

    /**
     * Date-time and time differences reuse the same CASE over `dateParts` as dates.
     */
    override fun dateTimeDiff(field: Expression, dateTime1: Expression, dateTime2: Expression): Expression =
        dateDiff(field, dateTime1, dateTime2)

    /**
     * Time differences reuse `dateDiff` the same way.
     */
    override fun timeDiff(field: Expression, time1: Expression, time2: Expression): Expression =
        dateDiff(field, time1, time2)

    /** The day's full name: Snowflake's `DAYNAME` gives the first three letters only. */
    override fun dayName(dateTime: Expression): Expression {
        // The day-of-week number is matched against 1 to 7; any other value gives NULL.
        val case = CaseWhen(CustomFunction(namespace.day_of_week, dateTime))
        dayNames.forEachIndexed { index, name -> case.When(longLiteral(index + 1L), stringLiteral(name)) }
        return case.Else(Null)
    }

    /** The month's full name: Snowflake's `MONTHNAME` gives the first three letters only. */
    override fun monthName(dateTime: Expression): Expression =
        CustomFunction(namespace.formatdatetime, dateTime, stringLiteral("MMMM"))

    /**
     * Seconds since the epoch, from `DATE_PART` with 'EPOCH_SECOND'.
     */
    override fun epoch(dateTime: Expression): Expression =
        CustomFunction("DATE_PART", stringLiteral("EPOCH_SECOND"), dateTime)

    /**
     * The input is turned to text, and `TRY_TO_DATE` gives NULL instead of an error when it does
     * not match [format].
     */
    override fun parseGarrovioDate(str: Expression, format: Expression, location: Expression, systemSchema: String): Expression =
        CustomFunction("TRY_TO_DATE", CustomFunction("TO_VARCHAR", str), format, nullable = true)

    /**
     * Date-times are parsed from text with the namespace's parse function, nullable on a failed
     * parse.
     */
    override fun parseGarrovioDateTime(str: Expression, format: Expression, location: Expression, systemSchema: String): Expression =
        CustomFunction(namespace.parse_datetime, CustomFunction("TO_VARCHAR", str), format, nullable = true)

    /**
     * Always sets UTC, the same zone `snowflakeConnectionSetup` sets for every session.
     */
    override fun setTimezone(location: String?): String = "ALTER SESSION SET TIMEZONE = 'UTC'"

    /**
     * Parses the text form of [e] as JSON; unparseable text gives NULL.
     */
    override fun jsonCast(e: Expression, builder: QueryBuilder): Unit = builder {
        append("TRY_PARSE_JSON(TO_VARCHAR(", e, "))")
    }

    /** `LISTAGG([DISTINCT] expr, 'sep') [WITHIN GROUP (ORDER BY ...)]`. */
    override fun groupConcat(expr: GroupConcat, queryBuilder: QueryBuilder): Unit = queryBuilder {
        // Produces, for example, `LISTAGG(DISTINCT x, ',') WITHIN GROUP (ORDER BY x <sortKind>)`.
        append("LISTAGG(")
        if (expr.distinct) append("DISTINCT ")
        // With no separator given, a comma is used.
        append(expr.expr, ", ", stringLiteral(expr.separator ?: ","), ")")
        if (expr.orderBy.isNotEmpty()) {
            append(" WITHIN GROUP (ORDER BY ")
            // Each ordering term is written as the expression followed by the name of its sort
            // kind.
            expr.orderBy.toList().appendTo(this) { (e, sortKind) -> append(e, " ", sortKind.name) }
            append(")")
        }
    }

    /** Snowflake has no `FILTER (WHERE ...)`: the aggregated values are NULL where [whereExpr] does not hold. */
    override fun filter(aggregation: Expression, whereExpr: Expression, builder: QueryBuilder): Unit = builder {
        // Without a column, the aggregate is a row count. It becomes `COUNT(CASE WHEN where THEN 1
        // ELSE NULL END)`, and COUNT skips NULLs, so only rows where [whereExpr] holds are
        // counted.
        val filtered = if (aggregation is Count && aggregation.column == null) {
            Count(CaseWhenElse(listOf(whereExpr to longLiteral(1)), Null))
        } else {
            // Other aggregations keep their function, but each argument is replaced by a CASE that
            // is NULL where [whereExpr] fails.
            aggregation.copyWith { CaseWhenElse(listOf(whereExpr to it), Null) }
        }
        append(filtered)
    }

    /** Snowflake reads `VALUES` in a FROM clause only. */
    override fun valuesInWithClause(values: List<List<Expression>>, builder: QueryBuilder): Unit = builder {
        // Rows are written with each one in parentheses, e.g. rows (1, 'a') and (2, 'b') become
        // `SELECT * FROM VALUES (1, 'a'), (2, 'b')`.
        append("SELECT * FROM VALUES ")
        values.appendTo(this) { row -> row.appendTo(this, prefix = "(", postfix = ")") { append(it) } }
    }

    /**
     * Builds a `SelectExpression` for [column] of [table] under [cond].
     */
    override fun selectExpression(column: Column, table: Table, cond: Expression): Expression = SelectExpression(column, table, cond)

    /**
     * The index pairs become a map, so for a duplicate index only the last type is kept.
     */
    override fun expandArraysQuery(
        arraysToExpand: List<Pair<Int, FieldType>>,
        sourceTable: Table?,
        selectColumns: List<Expression>,
        insertColumns: List<Column>,
    ): Query = SnowflakeExpandArrays(insertColumns, arraysToExpand.toMap(), sourceTable, selectColumns)

    override fun unnestArrayLiteralQuery(
        arrayToUnnest: Expression,
        elementType: FieldType,
        additionalSelectedColumns: List<Expression>,
        insertColumns: List<Column>,
    ): Query = SnowflakeUnnestArrayLiteral(insertColumns, arrayToUnnest, elementType, additionalSelectedColumns)

    override fun insert(
        db: Database,
        ignore: Boolean,
        table: Table,
        columns: List<Column>,
        expr: String,
        targetKey: Expression?,
        useLogicalNames: Boolean,
    ): String {
        // IGNORE is rejected; otherwise the common insert runs with ignore false.
        if (ignore) throwUnsupportedException("Snowflake doesn't support INSERT IGNORE.")
        return super.insert(db, false, table, columns, expr, targetKey, useLogicalNames)
    }

    /**
     * `MERGE INTO target USING (query) ON key WHEN MATCHED THEN UPDATE ... WHEN NOT MATCHED THEN INSERT ...`:
     * the columns of [query] fill the non-id columns of [target] in order.
     */
    override fun merge(
        db: Database,
        sourceTable: Table,
        target: Table,
        targetFields: List<String>,
        query: Query,
        sourceKey: Expression,
        targetKey: Expression,
        where: Expression?,
    ): String {
        // The source columns are positional: the n-th non-id target column is read from `COLn`, so
        // [query] must select its columns in that order.
        val targetColumns = target.filterOutIdColumns()
        val source = db.identifierManager.quote(sourceTable.tableName)
        fun sourceColumn(column: Column) = "$source.COL${targetColumns.indexOf(column)}"
        // [targetKey] must be a `Column`; any other expression fails this cast.
        val keyColumn = targetKey as Column
        val queryBuilder = QueryBuilder(db)
        with(queryBuilder) {
            append("MERGE INTO ")
            target.describe(this)
            // The query is wrapped and aliased with an explicit column list, so its own column
            // names do not matter.
            append(" USING (SELECT * FROM (")
            query.appendSQL(this)
            append(")) AS ", source, "(")
            targetColumns.indices.appendTo(this) { append("COL$it") }
            // For example, with non-id columns (A, B, C) and key B, the condition is the target's
            // B equal to `source.COL1`.
            append(") ON ", db.fullIdentity(keyColumn), " = ", sourceColumn(keyColumn))
            append(" WHEN MATCHED")
            where?.let { append(" AND ", it) }
            append(" THEN UPDATE SET ")
            // Only [targetFields] are updated; each is looked up by physical name, and `first`
            // throws if no non-id column has that name.
            targetFields.appendTo(this) { name ->
                val column = targetColumns.first { it.physicalName == name }
                append(db.identity(column), " = ", sourceColumn(column))
            }
            // New rows fill every non-id column from the source.
            append(" WHEN NOT MATCHED THEN INSERT (")
            targetColumns.appendTo(this) { append(db.identity(it)) }
            append(") VALUES (")
            targetColumns.appendTo(this) { append(sourceColumn(it)) }
            append(")")
        }
        return queryBuilder.toString()
    }

    /**
     * LIMIT is rejected; otherwise the common update runs without it.
     */
    override fun update(db: Database, target: Table, columnsAndValues: List<Pair<Column, Any?>>, limit: Int?, where: Op?): String {
        if (limit != null) throwUnsupportedException("Snowflake doesn't support LIMIT in UPDATE clause.")
        return super.update(db, target, columnsAndValues, null, where)
    }

    /** `UPDATE table SET ... FROM the other joined tables WHERE the join conditions [AND where]`. */
    override fun update(db: Database, targets: Join, columnsAndValues: List<Pair<Column, Any?>>, limit: Int?, where: Op?): String {
        if (limit != null) throwUnsupportedException("Snowflake doesn't support LIMIT in UPDATE clause.")
        // The set columns must all belong to one table; no columns, or columns of several tables,
        // raise.
        val tableToUpdate = columnsAndValues.map { it.first.table }.distinct().singleOrNull()
            ?: throwUnsupportedException("Snowflake supports a join update of the columns of a single table.")
        // Every other table of the join goes in the FROM list, and the updated table is left out
        // of it.
        val others = (listOf(targets.table) + targets.joinParts.map { it.joinPart }).filter { it != tableToUpdate }
        val queryBuilder = QueryBuilder(db)
        with(queryBuilder) {
            append("UPDATE ")
            tableToUpdate.describe(this)
            append(" SET ")
            columnsAndValues.appendTo(this) { (column, value) ->
                append(db.identity(column), "=")
                // Each value is bound as an argument of its column, not written inline.
                registerArgument(column, value)
            }
            append(" FROM ")
            others.appendTo(this) { it.describe(this) }
            append(" WHERE ")
            // Each join part's conditions are ANDed into the WHERE, followed by [where] when it is
            // given.
            targets.joinParts.appendTo(this, " AND ") { it.appendConditions(this) }
            where?.let { append(" AND ", it) }
        }
        return queryBuilder.toString()
    }

    /** Inserts the row, or updates the row with the same primary key: `MERGE INTO table USING (SELECT values) ...`. */
    override fun replace(db: Database, table: Table, data: List<ExpressionSqlArgument>): String {
        // Only the primary key decides a match; a table without one is rejected.
        val keyColumns = table.primaryKey?.columns
        if (keyColumns.isNullOrEmpty()) throwUnsupportedException("Snowflake replace table must supply at least one primary key.")
        val columns = data.map { it.column }
        val queryBuilder = QueryBuilder(db)
        with(queryBuilder) {
            append("MERGE INTO ")
            table.describe(this)
            append(" USING (SELECT ")
            // Each supplied value is bound as an argument and named like its column, so the source
            // is one row with the table's column names.
            data.appendTo(this) { (column, value) ->
                registerArgument(column, value)
                append(" AS ", db.identity(column))
            }
            append(") AS SRC ON ")
            // For example, key (ID) gives `table.ID = SRC.ID`, and composite keys are joined with
            // AND.
            keyColumns.appendTo(this, " AND ") { append(db.fullIdentity(it), " = SRC.", db.identity(it)) }
            append(" WHEN MATCHED THEN UPDATE SET ")
            // A match updates every supplied column, key columns included; no match inserts all of
            // them.
            columns.appendTo(this) { append(db.identity(it), " = SRC.", db.identity(it)) }
            append(" WHEN NOT MATCHED THEN INSERT (")
            columns.appendTo(this) { append(db.identity(it)) }
            append(") VALUES (")
            columns.appendTo(this) { append("SRC.", db.identity(it)) }
            append(")")
        }
        return queryBuilder.toString()
    }

    /**
     * IGNORE and LIMIT are both rejected; otherwise the common delete runs.
     */
    override fun delete(db: Database, ignore: Boolean, table: Table, where: String?, limit: Int?): String {
        if (ignore) throwUnsupportedException("Snowflake doesn't support DELETE IGNORE.")
        if (limit != null) throwUnsupportedException("Snowflake doesn't support LIMIT in DELETE clause.")
        return super.delete(db, false, table, where, null)
    }

    /**
     * Backslashes are doubled before quotes are, e.g. `O'Br\ien` becomes `'O''Br\\ien'`; values of
     * non-string columns are returned as given.
     */
    override fun valueToString(col: Column, str: String): String =
        if (col.columnType is StringColumnType) "'${str.replace("\\", "\\\\").replace("'", "''")}'" else str

    override fun importValues(destinationTable: Table, values: List<ResultRow>, t: Transaction) {
        // Row values are matched to the distinct non-id columns by position: `row[0]` fills the
        // first column.
        val insertColumns = destinationTable.filterOutIdColumns().distinct()
        destinationTable.batchInsert(t, values) { row ->
            insertColumns.forEachIndexed { index, column -> set(column, row[index]) }
        }
    }
}

/** An element of a flattened array as [type]: text and numbers are read from the `VARIANT`, structures stay. */
private fun QueryBuilder.appendElement(value: String, type: FieldType) {
    // Structures stay as `VARIANT`. Strings are read with `AS_VARCHAR`. Other types are cast to
    // their column type, falling back to `VARIANT` when `exprTypeToColumnType` returns null.
    when (type) {
        is ArrayType, is ObjectType -> append(value)
        PrimitiveType.String -> append("AS_VARCHAR(", value, ")")
        else -> append("CAST(", value, " AS ", exprTypeToColumnType(type, true)?.sqlType(db) ?: "VARIANT", ")")
    }
}

/**
 * Selects [selectColumns] from [sourceTable] as `COL0...`, one row per element of each array to expand
 * (for an object: per key), with a row of NULL for an empty or missing array.
 */
internal class SnowflakeExpandArrays(
    insertColumns: List<Column>,
    private val arraysToExpand: Map<Int, FieldType>,
    private val sourceTable: Table?,
    private val selectColumns: List<Expression>,
) : Query(insertColumns) {
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        // The outer alias comes from the source table path with a suffix; with no source table it
        // is the suffix alone.
        val outer = db.identifierManager.quote((sourceTable?.tablePath ?: "") + "_EXPAND_ARRAYS_OUTER")
        appendWithStatements(this)
        append("SELECT ")
        // Keys of `arraysToExpand` are 1-based: key i+1 refers to `selectColumns[i]`. For example,
        // {2: String} expands INNER1 through F1 and passes the other columns through unchanged.
        selectColumns.indices.appendTo(this) { i ->
            val type = arraysToExpand[i + 1]
            if (type == null) {
                append("$outer.INNER$i")
            } else {
                val flattened = "F$i"
                // For an object the flattened key is taken, otherwise the element value, and then
                // it is read as the element type.
                appendElement("IFF(IS_OBJECT($outer.INNER$i), TO_VARIANT($flattened.KEY), $flattened.VALUE)", type)
            }
            append(" AS ", db.identifierManager.quote("COL$i"))
        }
        append(" FROM (SELECT ")
        // The inner select names each expression `INNERi` for the outer select and the flattens.
        selectColumns.withIndex().toList().appendTo(this) { (i, expr) -> append(expr, " AS INNER$i") }
        sourceTable?.let {
            append(" FROM ")
            it.describe(this)
        }
        append(") AS ", outer)
        // Each expanded column adds a `LATERAL FLATTEN` with OUTER => TRUE, so an empty or NULL
        // array still yields one row of NULLs. Two arrays of 2 and 3 elements give 6 rows per
        // source row.
        arraysToExpand.keys.sorted().forEach { index ->
            val i = index - 1
            append(", LATERAL FLATTEN(INPUT => $outer.INNER$i, OUTER => TRUE) AS F$i")
        }
        // The limit follows the joins, so it counts expanded rows.
        addLimit(this)
    }
}

/** One row per element of [arrayToUnnest]; object elements give one column per field of the object type. */
internal class SnowflakeUnnestArrayLiteral(
    insertColumns: List<Column>,
    private val arrayToUnnest: Expression,
    private val targetType: FieldType,
    private val additionalSelectedColumns: List<Expression>,
) : UnnestArrayLiteralQuery(insertColumns, targetType) {
    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        append("SELECT ")
        // Extra columns come first, then one column per field of an object element type, or the
        // single element column.
        val selected = additionalSelectedColumns + when (targetType) {
            is ObjectType -> unnestingObject(SnowflakeFunctionProvider)
            else -> listOf(unnestedArrayColumn)
        }
        selected.appendTo(this) { append(it) }
        // The innermost derived table holds the array as one row, and `FLATTEN` turns it into one
        // row per element.
        append(" FROM (SELECT F.VALUE AS ", unnestedArrayColumn, " FROM (SELECT ", arrayToUnnest, " AS ", arrayToUnnestColumn, ") AS INNERMOST_UNNEST_ARRAY_TABLE")
        append(", LATERAL FLATTEN(INPUT => INNERMOST_UNNEST_ARRAY_TABLE.", arrayToUnnestColumn, ", OUTER => TRUE) AS F")
        append(") AS INNER_UNNEST_ARRAY_TABLE")
        addLimit(this)
    }
}
