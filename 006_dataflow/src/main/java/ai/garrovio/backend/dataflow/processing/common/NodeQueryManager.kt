/*
 * Builds the SQL fragments that dataflow node processors share: window-function expressions,
 * rewritten user SQL, source-to-destination column conversions, GROUP BY chains and the placement
 * of a new field among the output columns. The class keeps no state, so every helper works only
 * from the database, tables, schemas and settings passed in. In replaceNames, processColumn runs
 * once for each physical field before any standalone alias is replaced. That order matters because
 * the column passes need the original alias prefix to recognise qualified references.
 */
package ai.garrovio.backend.dataflow.processing.common

import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.ExternalDatabaseCustomColumnType
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.SYSTEM_ROW_NUMBER_FUNCTION
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.repositories.schema.PhysicalTableField
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.expressions.declared.DeclaredColumnReferenceExpression
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.CompiledNewField
import ai.garrovio.graph.declared.CompiledSQLReplacements
import ai.garrovio.graph.declared.nodes.DeclaredWindowExpressionNode
import ai.garrovio.graph.utils.StringUtils
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

abstract class NodeQueryManager {

   /**
    * The ORDER BY list is returned next to the window expression so that callers can reuse the
    * same ordering outside the window function.
    */
   data class WindowNodeProcessed(val windowExpression: Expression, val orderBy:List<OrderByExpr> )
   protected fun windowNodeProcessing(
        node: DeclaredWindowExpressionNode,
        resolveTable: ResolveTable
    ):WindowNodeProcessed   {
        val declaration = node.declaration
        /**
         * When the node has no column to process this stays null and is passed to
         * windowFunctionExpression as null.
         */
        val columnToProcess = node.columnToProcess?.let { resolveTable.getSourceColumn(it.name) }
        val orderBy = node.sortBy.toOrderByExpr(resolveTable)
        /**
         * Each partition entry is cast to DeclaredColumnReferenceExpression, so any other
         * expression type throws; resolved sources that are not a Column are silently dropped by
         * the safe cast.
         */
        val partitionBy = node.partitionBy.mapNotNull { resolveTable.getSourceColumn((it as DeclaredColumnReferenceExpression).name) as? Column }
        val function = declaration.aggregationInvocation.windowFunction

        val expr = DBDesignQueries.windowFunctionExpression(
            columnToProcess, function, declaration.rowsWindow, orderBy, partitionBy
        )
        return WindowNodeProcessed(expr, orderBy)
    }

    /**
     * The first pair maps the node's system name to the source table path; then each system name
     * whose human name exists in the physical schema maps to that field's system name, and human
     * names without a physical field are skipped.
     */
    protected fun CompiledSQLReplacements.toList(db: Database, sourceTable: Table, physicalSchema: PhysicalTableSchema): List<Pair<String, String>> {
        val physicalFieldsMap = physicalSchema.fields.associateBy { it.name }
        val systemToPhysical = systemToHuman.entries.mapNotNull { (systemName, humanName) ->
            physicalFieldsMap[humanName]?.let { systemName to it.systemName }
        }
        return listOf(nodeSystemName to sourceTable.pathWithCaseUnchanged(db)) + systemToPhysical

    }

    /**
     * Rewrites user SQL that refers to a table by an alias and to columns by human names, so that
     * it uses the physical table path and quoted system column names instead.
     */
    protected fun String.replaceNames(table: Table, tableAlias:String, db: Database, schema: List<PhysicalTableField>): String {
        var sql = this

        // Generate list of possible variants of table prefixes
        // {"tableAlias.", false} -> tableAlias.columnName
        // {"`tableAlias`.`", true} -> `tableAlias`.`columnName`
        val qualifierVariants = buildList {
            // The unquoted alias prefix is offered only when the identifier manager would leave
            // the alias unquoted; the quoted prefix is always tried.
            if (db.identifierManager.quoteTokenIfNecessary(tableAlias) == tableAlias) {
                add(tableAlias + "." to false)
            }
            add(db.identifierManager.quote(tableAlias) + "." to true)
        }

        // Replacements accumulate in schema order, each field working on the SQL already rewritten
        // by the previous ones.
        schema.forEach { column ->
            // Process column name by name, to add column to sql request
            sql = processColumn(column, sql, qualifierVariants, db, table)
        }

        // Standalone tableAlias without dot like: tableAlias
        val standaloneAliasReplacement = Regex.escapeReplacement(table.pathWithCaseUnchanged(db))
        // Word boundaries stop the alias matching inside longer identifiers, for example alias t
        // inside table_x.
        val standaloneAliasRegex = Regex("(?:\\b|^)" + Regex.escape(tableAlias) + "(?:\\b|$)")
        sql = StringUtils.processBetweenQuotes(sql) {
            standaloneAliasRegex.replace(it, standaloneAliasReplacement)
        }

        // Standalone quoted aliases without dot like: `tableAlias` - use between quotes (") to replace only string that not between double quotes ("")
        val standaloneQuotedAliasRegex = Regex.fromLiteral(db.identifierManager.quote(tableAlias))
        sql = StringUtils.processBetweenQuotes(sql, listOf('"')) {
            standaloneQuotedAliasRegex.replace(it, standaloneAliasReplacement)
        }

        return sql
    }

    /**
     * Rewrites one field's references: alias-qualified names become table path plus quoted system
     * name, names after some other qualifier keep that qualifier, and bare names gain the table
     * path.
     */
    private fun processColumn(
        column: PhysicalTableField,
        processedSql: String,
        qualifiers: List<Pair<String, Boolean>>,
        db: Database,
        table: Table
    ): String {
        var sql = processedSql

        // escapeReplacement keeps any $ or backslash in the path or system name from being read as
        // a group reference by Regex.replace.
        val columnReplacement = Regex.escapeReplacement(table.pathWithCaseUnchanged(db) + "." + db.identifierManager.quote(column.systemName))

        // Only the quoted human name is a variant, so columnQuoted is always true in both loops
        // and unquoted column names are never matched.
        val columnVariants = listOf(
            db.identifierManager.quote(column.name) to true
        )

        // Processing table prefix variants like: {"TABLE." , false}
        for ((qualifier, qualifierQuoted) in qualifiers) {
            // Escape regex to not break reg ex when aliases contains special symbols
            // For variants like: {"`tableAlias` . `", true} and {"`tableAlias` . `", true}
            for ((column, columnQuoted) in columnVariants) {
                // (?:\b|^)TABLE\.COLUMN(?:\b|$)
                val regex = Regex(
                    buildString {
                        // A leading boundary is added only for an unquoted qualifier; a quoted
                        // qualifier begins with the quote character, which already delimits it.
                        if (!qualifierQuoted) {
                            append("(?:\\b|^)")
                        }
                        append(Regex.escape(qualifier + column))
                        if (!columnQuoted) {
                            append("(?:\\b|$)")
                        }
                    }
                )


                // Whenever either part is quoted, only double quotes are passed as delimiters;
                // otherwise an empty delimiter list is passed.
                val processOnlyStringBetweenDoubleQuotes = columnQuoted || qualifierQuoted
                sql = StringUtils.processBetweenQuotes(sql, if (processOnlyStringBetweenDoubleQuotes) listOf('"') else emptyList()) {
                    regex.replace(it, columnReplacement)
                }
            }
        }


        val unqualifiedColumnReplacement = Regex.escapeReplacement(db.identifierManager.quote(column.systemName))
        // Simple replacements
        for ((column, columnQuoted) in columnVariants) {
            // For qualified column: COLUMN_NAME -> TABLE.SYSTEM_COLUMN_NAME
            val regex = Regex(
                buildString {
                    if (!columnQuoted) {
                        append("(?:\\b|^)")
                    }
                    append(Regex.escape(column))
                    if (!columnQuoted) {
                        append("(?:\\b|$)")
                    }
                }
            )

            // Update all columns with dot like: TEST1.TESTDD
            val regexWithDot = Regex(
                buildString {
                    append("\\.")
                    append(Regex.escape(column))
                    if (!columnQuoted) {
                        append("(?:\\b|$)")
                    }
                }
            )
            // The dot pass runs before the bare pass so that a name after some other qualifier,
            // such as x followed by the quoted name, becomes x plus the quoted system name instead
            // of receiving a second table prefix.
            sql = StringUtils.processBetweenQuotes(sql, if (columnQuoted) listOf('"') else emptyList()) {
                regexWithDot.replace(it, "." + unqualifiedColumnReplacement)
            }

            sql = StringUtils.processBetweenQuotes(sql, if (columnQuoted) listOf('"') else emptyList()) {
                regex.replace(it, columnReplacement)
            }
        }
        return sql
    }

    /**
     * Pairs source and destination columns by position; zip stops at the shorter list. A matching
     * type, or an external custom type whose database type name equals the destination SQL type
     * ignoring case, keeps the source column. Any other pair goes through the destination type's
     * conversion function, with the format of the provided field of the same logical name, or an
     * empty format when there is none.
     */
    protected fun sourceToDestColumns(
        flowSettings: FlowSettings,
        node: CompiledNode,
        sourceColumns: List<Column>,
        destColumns: List<Column>,
        database: Database,
        expressionCompiler: ExpressionCompiler,
        addSystemRowIdExpression: Boolean = false
    ): List<Expression> = sourceColumns.zip(
        if (addSystemRowIdExpression) destColumns.drop(1) else destColumns
    ) { sourceColumn, destColumn ->
        val sourceColumnType = sourceColumn.columnType
        val destColumnType = destColumn.columnType
        if (sourceColumnType == destColumnType) sourceColumn
        else {
            val isExternalTypeEq = if (sourceColumnType is ExternalDatabaseCustomColumnType) sourceColumnType.databaseTypeName.equals(
                destColumnType.sqlType(database),
                ignoreCase = true
            ) else false
            if (isExternalTypeEq) sourceColumn
            else {
                val ext = ExpressionWithType(handleExternalTypes(sourceColumn), sourceColumnType.type)

                val converterFunction = expressionCompiler.functionImpls
                    .lookupConversionImpl(destColumnType.type)

                val usedField = node.providedFields.firstOrNull { it.name == sourceColumn.logicalName }
                val format = usedField?.format ?: ""
                val formatWithType = ExpressionWithType(stringLiteral(format), PrimitiveType.default)

                converterFunction.build(
                    listOf(
                        ext,
                        formatWithType
                    ), flowSettings
                )
            }
        }
    }.let {
        // With the row-id flag the first destination column was skipped during pairing, and the
        // row-number function fills that first slot instead.
        if (addSystemRowIdExpression) listOf(SYSTEM_ROW_NUMBER_FUNCTION) + it
        else it
    }

    /**
     * Copies the graph's flow settings with the system schema taken from the connector.
     */
    protected fun CompiledGraph.updatedFlowSettings(connector: Connector): FlowSettings {
        val flowSettings = flowSettings.updateUserFlowSettings {
            commonSettings = commonSettings.copy(systemSchema = connector.systemSchema)
        }
        return flowSettings
    }

    /**
     * External custom-typed columns are cast to their mapped type before conversion; other columns
     * pass through unchanged.
     */
    private fun handleExternalTypes(column: Column) = with(column) {
        val ctype = columnType
        if (ctype is ExternalDatabaseCustomColumnType) {
            Cast(this, ctype.type)
        } else this
    }

    /**
     * Null entries are skipped, and the other expressions are added to GROUP BY in list order.
     */
    protected fun Query.groupBy(columns: List<Expression>): Query {
        var query = this
        columns.forEach {
            if (it != Null) {
                query = query.groupBy(it)
            }
        }
        return query
    }

    /**
     * Places the new field's expression among the output columns, matching columns to physical
     * fields by system name.
     */
    protected fun CompiledNewField.putInCorrectPosition(
        columns: List<Column>,
        expression:Expression,
        physicalSchema: PhysicalTableSchema,
        isDraft: Boolean
    ): List<Expression> {
        val exp = expression
        // In overwrite mode, the column whose physical name matches the replaced field is swapped
        // for the expression; a draft keeps the old column first, followed by the expression.
        return if (overwrite) {
            val physicalField = physicalSchema.nonPreviewFields.firstOrNull { replacedFieldName == it.name }
            columns.flatMap {
                if (physicalField?.systemName != it.physicalName) listOf(it)
                else {
                    listOfNotNull(
                        if (isDraft) it else null,
                        exp
                    )
                }
            }
        } else {
            when (putAt) {
                // A missing position and position 0 both put the expression first.
                null -> listOf(exp) + columns
                0 -> listOf(exp) + columns
                else -> {
                    val putPosition = requireNotNull(putAt) { "putAt is null" }
                    // putAt counts from 1 after the meta columns. With putAt 2 and 3 meta columns,
                    // index 4 is looked up and the expression goes right after the column holding
                    // that field; getOrNull gives null past the end.
                    val physicalField = physicalSchema
                        .nonPreviewFields
                        .getOrNull(putPosition - 1 + MetaColumnUtils.getMetaColumnsSize(isDraft))
                    columns.flatMap {
                        listOfNotNull(
                            it,
                            if (physicalField?.systemName == it.physicalName) exp else null
                        )
                    }
                }
            }
        }
    }
}
