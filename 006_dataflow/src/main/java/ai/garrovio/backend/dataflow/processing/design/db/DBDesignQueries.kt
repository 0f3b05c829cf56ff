/*
 * Builds the SQL query objects that fill a node's table from its source tables. Most functions
 * wrap one construct from the sqlBuilder library, and many pass the node table's columns without
 * id columns as the insert target. The object keeps no state. The prefix constant is shared only
 * with generateInsertQueries, which adds WITH subqueries to an existing insert query.
 * addExpressionQuery is the most involved path: it compiles each new field, maps fields that
 * overwrite existing columns, and chains positioned fields after the column they follow through
 * allConsequentFields.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.dataflow.processing.design.domain.SourceInfo
import ai.garrovio.backend.db.common.AggregationConfig
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Alias
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.backend.db.common.sqlBuilder.Op
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.VarCharColumnType
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.AddExpressionQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ColumnInfo
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ColumnValue
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.CustomQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.FilterQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.FullJoin
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.GroupByQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OneRowValuesQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderedUnion
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.RemoveDuplicatesQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.StandardizeQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.UnpivotQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.ValuesQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.WindowFunction
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.statements.InsertSelectStatement
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.graph.introspection.kind.enums.ArgumentRequirement
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.introspection.kind.enums.WindowFunctionKind
import ai.garrovio.expressions.declared.DeclaredJsonPathExpression
import ai.garrovio.expressions.language.main.TypedEmpty
import ai.garrovio.graph.declared.CompiledSortBy
import ai.garrovio.graph.declared.CompiledSortByColumnOrAggregation
import ai.garrovio.graph.declared.nodes.DeclaredAddExpressionFieldNode
import ai.garrovio.graph.declared.nodes.DeclaredFilterNode
import ai.garrovio.graph.declared.nodes.DeclaredPivotNodeValuesAreRows
import ai.garrovio.graph.types.RowsWindow
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.serialization.jsonpath.JsonPath
import ai.garrovio.types.serialization.jsonpath.MainRoot
import ai.garrovio.backend.db.common.sqlBuilder.selectAll
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.emptyStringValueLiteral
import ai.garrovio.backend.db.common.sqlBuilder.trueBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.filterOutIdColumns
import ai.garrovio.backend.db.common.sqlBuilder.addMetaAndSelect
import ai.garrovio.backend.db.common.sqlBuilder.SYSTEM_ROW_NUMBER_FUNCTION
import ai.garrovio.backend.db.common.sqlBuilder.filterNonAutoIncColumns
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.toOrderByExpr

object DBDesignQueries {
    /**
     * Prepended to the unquoted source table name to form the WITH subquery name that
     * generateInsertQueries quotes.
     */
    const val FILTERED_NAME_PREFIX = "FRD_"

    /**
     * The single value is cast to the target type before it goes into a one-row VALUES insert into
     * the node table's columns that are not id columns.
     */
    fun oneRowValuesQuery(targetValue: Expression, targetType: FieldType, nodeTable: Table): OneRowValuesQuery {
        return OneRowValuesQuery(listOf(Cast(targetValue, targetType)), true, nodeTable.filterOutIdColumns())
    }

    /**
     * The JSON path, which may be null, is rendered as text by the dialect and wrapped as a string
     * literal, so it can be the path argument of the JSON extract functions in unnestSingleField.
     */
    fun stringJsonPath(functionProvider: FunctionProvider, jsonPath: JsonPath?): Literal {
        return stringLiteral(functionProvider.printJsonpath(jsonPath))
    }

    fun fullJoin(
        mainTableAliased: Alias,
        joiningTableAliased: Alias,
        joinColumns: List<Pair<Expression, Expression>>,
        destinationColumns: List<Expression>,
        nodeTable: Table
    ): FullJoin {
        // The default meta values come first and the destination columns follow, so the select
        // list starts with the meta values.
        return FullJoin(
            mainTableAliased,
            joiningTableAliased,
            joinColumns,
            MetaColumnUtils.defaultValues() + destinationColumns,
            true,
            nodeTable.filterOutIdColumns()
        )
    }

    fun unpivotQuery(
        columnsToBecomeRows: List<ColumnInfo>,
        oldColumns: List<Column>,
        sourceTable: Table,
        fieldType: FieldType,
        nodeTable: Table,
        isDesignTime: Boolean
    ): Query {
        return UnpivotQuery(
            columnsToBecomeRows,
            oldColumns,
            sourceTable,
            fieldType,
            isDesignTime,
            nodeTable.filterOutIdColumns()
        )
    }

    /**
     * An expression that is already an Op is used unchanged; any other expression, such as a plain
     * boolean column c, becomes the condition c = true.
     */
    fun equalCondition(whereBuilder: Expression): Op {
        return (whereBuilder as? Op) ?: EqOp(whereBuilder, trueBooleanLiteral)
    }

    /**
     * Returns size Null placeholders; zero gives an empty list, and a negative size makes List
     * throw IllegalArgumentException, which matters for the padding count in
     * insertStatementWithEmptyColumns.
     */
    fun nullValues(size: Int): List<Expression> {
        return List(size) { Null }
    }

    fun windowFunctionExpression(
        columnToProcess: Expression?,
        function: WindowFunctionKind,
        rowsWindow: RowsWindow,
        orderBy: Collection<OrderByExpr>,
        partitionBy: List<Column>
    ): Expression {
        // A function that requires one argument but has no column yields a Null literal instead of
        // a window call; a function with any other requirement is built even when the column is
        // null.
        return if (columnToProcess == null && function.argumentRequirement == ArgumentRequirement.OneArgumentRequired) {
            Null
        } else {
            WindowFunction(function.name, columnToProcess, rowsWindow, orderBy, partitionBy, true)
        }
    }

    fun unnestArrayQuery(
        functionProvider: FunctionProvider,
        targetArray: Expression,
        elementType: FieldType,
        destinationColumns: List<Column>,
        flowSettings: FlowSettings
    ): Query {
        // The select list is the default meta values, then the system row number, then the
        // destination columns.
        val query = functionProvider.unnestArrayLiteralQuery(
            targetArray,
            elementType,
            MetaColumnUtils.defaultValues() + SYSTEM_ROW_NUMBER_FUNCTION, destinationColumns
        )
        // Output rows are capped at the flow's sampling size, or its default when none is set.
        return query.limit(flowSettings.sample().samplingSizeOrDefault)
    }

    fun literalValueQuery(v: Any?, fieldType: ExpressionType): Literal {
        return when {
            // Applies only to the String type: a null value, a blank value such as "  ", or a
            // value that is not a String at all (as? gives null) becomes the shared empty-string
            // literal.
            fieldType == PrimitiveType.String && (v as? String).isNullOrBlank() -> emptyStringValueLiteral
            else -> Literal(v, exprTypeToColumnType(fieldType, true) ?: VarCharColumnType.nullable)
        }
    }

    fun valuesQuery(valuesCompiled: List<List<Literal>>, nodeTable: Table, isDesignTime: Boolean): ValuesQuery {
        return ValuesQuery(valuesCompiled, isDesignTime, nodeTable.filterOutIdColumns())
    }

    fun aggregationToGroupByQuery(
        aggregationsToOrderBy: List<CompiledSortByColumnOrAggregation>,
        sourceTable: Table,
        groupBy: List<Expression>,
        aggregatedFields: List<CompiledField>,
        aggregatedExpressions: List<Expression>,
        fieldsToOrderBy: Collection<OrderByExpr>,
        nodeTable: Table,
        isDesignTime: Boolean,
        systemRowIdColumn: Expression? = null
    ): Query {
        // When no aggregation takes part in the sort, a plain SELECT ... GROUP BY ... ORDER BY is
        // built; otherwise the dedicated GroupByQuery construct handles the sort on aggregations.
        val query = if (aggregationsToOrderBy.isEmpty()) {
            // At design time the select goes through addMetaAndSelect, with the optional row id
            // column first, then the group-by expressions, then the aggregates; at run time only
            // group-by and aggregate expressions are selected, with no meta columns.
            val newQuery = if (isDesignTime) {
                sourceTable.addMetaAndSelect(buildList {
                    if (systemRowIdColumn != null) add(systemRowIdColumn)
                    addAll(groupBy)
                    addAll(aggregatedExpressions)
                })
            } else sourceTable.slice(groupBy + aggregatedExpressions).selectAll()
            (newQuery).groupBy(groupBy).orderBy(fieldsToOrderBy)
        } else {
            GroupByQuery(
                sourceTable,
                aggregatedFields,
                aggregatedExpressions,
                groupBy,
                fieldsToOrderBy,
                aggregationsToOrderBy,
                isDesignTime,
                systemRowIdColumn,
                nodeTable.filterOutIdColumns()
            )
        }
        return query
    }

    /**
     * Adds one GROUP BY term per expression, in list order, and skips Null placeholders; an empty
     * list leaves the query unchanged.
     */
    private fun Query.groupBy(columns: List<Expression>): Query {
        var query = this
        columns.forEach {
            if (it != Null) {
                query = query.groupBy(it)
            }
        }
        return query
    }

    fun orderedUnionQuery(
        aliased: TableReference,
        aggregated: List<List<Expression>>,
        oldColumns: List<Expression>,
        orderBy: Collection<OrderByExpr>,
        node: DeclaredPivotNodeValuesAreRows,
        nodeTable: Table
    ): Query {
        // The union result gets the same ordering again on the outside; node.addTotals is passed
        // through to the union construct.
        return OrderedUnion(
            aliased,
            aggregated,
            oldColumns,
            orderBy,
            true,
            node.addTotals,
            nodeTable.filterOutIdColumns()
        ).orderBy(orderBy)
    }

    fun addExpressionQuery(
        physicalSchema: PhysicalTableSchema,
        node: DeclaredAddExpressionFieldNode,
        expressionCompiler: ExpressionCompiler,
        resolveTable: ResolveTable,
        sourceTable: Table,
        flowSettings: FlowSettings,
        sourceColumns: List<Column>,
        nodeTable: Table,
        isDesignTime: Boolean
    ): AddExpressionQuery {
        // Shared by all new fields, compiled in order, so a field's expression can refer to a
        // field compiled before it by name; the linked map keeps insertion order.
        val crossReferences = linkedMapOf<String, Expression>()
        // Collects the aggregations needed by every new field, in order, for the outer query.
        val outerAggregations = linkedMapOf<String, Expression>()
        // Names of the fields already in the schema, passed as used names while compiling.
        val compiledAlreadyDefinedFields = physicalSchema.fields.mapTo(HashSet()) { it.name }
        val newFieldsCompiled = node.newFields.map {
            // A field with no value compiles an empty typed expression.
            val (expr, aggregations) = expressionCompiler.toSqlExpression(
                resolveTable, sourceTable, it.value?.parsedExpression ?: TypedEmpty,
                flowSettings, crossReferences, usedNames = compiledAlreadyDefinedFields
            )
            // The cross-reference key is the new field name, else the replaced field name, else an
            // empty string.
            val name = it.newField?.name ?: it.replacedFieldName ?: ""
            outerAggregations += aggregations
            crossReferences[name] = expr
            it to expr
        }
        // Maps the system name of each non-preview field that a new field replaces to the
        // replacing expression; a replacedFieldName that matches no field adds nothing.
        val overwrittenColumns = newFieldsCompiled.mapNotNull { (new, expr) ->
            physicalSchema.nonPreviewFields
                .find { it.name == new.replacedFieldName }
                ?.let { it.systemName to expr }
        }.toMap()

        // At design time the SYSTEM_ROW_ID column is taken out of the list and passed separately;
        // at run time there is none.
        val systemRowIdColumnColumn = if (isDesignTime) sourceColumns.firstOrNull {
            it.physicalName == "SYSTEM_ROW_ID"
        } else null

        // At design time every column except SYSTEM_ROW_ID is kept as is, and an overwritten
        // column gets a second entry with its new expression flagged as overwrite; at run time id
        // columns are dropped and an overwritten column is replaced in place.
        val sourceColumnsWithOverrides = if (isDesignTime) sourceColumns.flatMap { col ->
            if (col.physicalName == "SYSTEM_ROW_ID") emptyList()
            else {
                listOfNotNull(
                    ColumnValue(col, col, false),
                    overwrittenColumns[col.physicalName]?.let { e -> ColumnValue(col, e, true) }
                )
            }
        }
        else sourceTable.filterOutIdColumns().map {
            val expression = overwrittenColumns[it.physicalName] ?: it
            ColumnValue(it, expression, overwrittenColumns[it.physicalName] != null)
        }

        // Meta column count offsets putAt into the non-preview field list; for example putAt 1
        // with 2 meta columns gives index 1 - 1 + 2 = 2.
        val additionalMetaColumnSize = MetaColumnUtils.getMetaColumnsSize(isDesignTime)
        // New fields placed at a position, grouped by the system name of the column they follow
        val destinationExpressions = newFieldsCompiled.filter { (it.first.putAt ?: 0) > 0 }
            .sortedBy { it.first.putAt }
            .map { (new, expr) ->
                physicalSchema.nonPreviewFields[requireNotNull(new.putAt) { "Value put at has been changed after check" } - 1 +
                        additionalMetaColumnSize].systemName to (expr to new.newField?.name)
            }.groupBy({ it.first }, { it.second }).toMutableMap()

        // Fields with no position, no overwrite and a new field definition are selected
        // separately, not inserted among the source columns.
        val selectColumns = newFieldsCompiled.filter { !it.first.overwrite && it.first.newField != null && (it.first.putAt ?: 0) == 0 }
            .map { it.second }
        // Each source column is followed by the fields chained after it, looked up by its physical
        // name; the overwrite entry of a column gets none, so the chain follows only the original
        // entry.
        val oldColumns = sourceColumnsWithOverrides.flatMap { column ->
            listOf(column) + if (!column.overwrite) allConsequentFields(column.physicalColumn?.physicalName, destinationExpressions)
            else emptyList()
        }
        return AddExpressionQuery(
            systemRowIdColumnColumn,
            oldColumns,
            selectColumns, sourceTable, isDesignTime, node.hasRowNum, outerAggregations, nodeTable.filterOutIdColumns()
        )
    }

    // Fields placed after root, each followed by the fields placed after it in turn
    private fun allConsequentFields(
        root: String?,
        consequentFields: Map<String, List<Pair<Expression, String?>>>
    ): List<ColumnValue> {
        // A null root, such as a chained field without a new name, ends the chain.
        if (root == null) {
            return emptyList()
        }
        // Recursion uses each placed field's new name as the next key; for example A placed after
        // column X and B keyed by A's name yield X, A, B.
        return (consequentFields[root] ?: return emptyList()).flatMap { (column, sysName) ->
            listOf(ColumnValue(null, column, false)) + allConsequentFields(sysName, consequentFields)
        }
    }

    fun castNullToColumn(col: Expression): Cast {
        // Uses the column's declared type when the expression is a Column with a known type,
        // otherwise the default primitive type.
        val exprType = (col as? Column)?.columnType?.type ?: PrimitiveType.default
        return Cast(Null, exprType)
    }

    /**
     * The column list defaults to this table's columns that are not auto-increment for the given
     * database; the result is the prepared SQL text, not an executed statement.
     */
    fun Table.insert(database: Database, selectQuery: Query, columns: List<Column> = this.columns.filterNonAutoIncColumns(database)): String =
        InsertSelectStatement(this, columns, selectQuery).prepareSQL(database)

    fun generateInsertQueries(
        sortsGetter: (NodeId) -> Collection<CompiledSortBy>,
        sourcesInfo: List<SourceInfo>, insertQuery: Query, db: Database, sourceTableSamplingSize: Int?
    ) {
        // distinctBy keeps the first SourceInfo per table path, so only that entry's node sorts
        // are used; the destructuring takes the table, the resolver and the node id.
        sourcesInfo.distinctBy { it.sourceTable.tablePath }
            .forEach { (table, resolveTable, _, _, _, _, nodeId) ->
                val sorts = sortsGetter(nodeId).toOrderByExpr(resolveTable)
                // Named subquery with the source rows that are not marked as deleted
                insertQuery.with {
                    // Fails with IllegalArgumentException, listing the table's columns, when the
                    // source has no IS_ROW_DELETED column.
                    val removedRow = requireNotNull(table.columns.find { it.physicalName == "IS_ROW_DELETED" }) {
                        "Not found column IS_ROW_DELETED in ${table.columns}"
                    }
                    // The deleted flag is filtered on but not selected; every other column is
                    // selected under its own quoted physical name.
                    val tableColumnsWithoutRemovedFlag = table.columns.filter { it.physicalName != "IS_ROW_DELETED" }
                    +(db.identifierManager.quote(FILTERED_NAME_PREFIX + table.nonQuotedTableName) + " AS ")
                    +"(SELECT "
                    tableColumnsWithoutRemovedFlag.appendTo {
                        +it
                        +" AS "
                        +db.identifierManager.quoteTokenIfPossible(it.physicalName)
                    }
                    +" FROM "
                    table.describe(this)
                    +" WHERE "
                    +removedRow
                    +" != true"
                    +OrderByQuery(sorts)
                    // A null sampling size leaves the subquery without a LIMIT.
                    if (sourceTableSamplingSize != null) {
                        +" LIMIT $sourceTableSamplingSize"
                    }
                    +") "
                }
            }
    }

    fun filterQuery(
        sourceColumns: List<Column>,
        aliased: Table,
        whereBuilder: Op,
        node: DeclaredFilterNode,
        aggregations: Map<String, Expression>,
        nodeTable: Table,
        isDesignTime: Boolean
    ): FilterQuery {
        // Each source column is paired with itself as source and destination; isDesignTime fills
        // two flags of the filter construct.
        return FilterQuery(
            sourceColumns.zip(sourceColumns),
            aliased,
            equalCondition(whereBuilder),
            isDesignTime,
            isDesignTime,
            node.filterExpression.hasRowNum,
            aggregations,
            insertColumns = nodeTable.filterOutIdColumns()
        )
    }

    fun removeDuplicatesQuery(
        sourceColumns: List<Column>,
        aliased: TableReference,
        groupByColumns: List<Column>,
        nodeTable: Table
    ): RemoveDuplicatesQuery {
        return RemoveDuplicatesQuery(
            sourceColumns,
            aliased,
            groupByColumns,
            true,
            nodeTable.filterOutIdColumns()
        )
    }

    fun orderByAggregationConfig(
        sourceTable: TableReference
    ): AggregationConfig {
        // Sorts ascending by the table's id when it has one, otherwise gives an empty order list;
        // the first argument is null.
        return AggregationConfig(
            null,
            listOfNotNull(sourceTable.id?.let { OrderWithoutNull(it to SortKind.ASC) }),
            true
        )
    }

    fun insertStatementWithEmptyColumns(
        nodeTable: Table,
        sourceColumns: List<Column>,
        aliased: TableReference
    ): DesignDBInsertStatement {
        // Design-time meta column count minus one.
        val countOfMetaColumns = MetaColumnUtils.getMetaColumnsSize(true) - 1
        // Number of Null columns needed to fill the node table; for example 10 node fields, 6
        // source columns and 3 meta columns give 10 - 6 - 2 = 2.
        val additionalNullsAmount = nodeTable.fields.size - sourceColumns.size - countOfMetaColumns
        return DesignDBInsertStatement(
            nodeTable,
            aliased.addMetaAndSelect(sourceColumns + nullValues(additionalNullsAmount))
        )
    }

    /**
     * Runs the given SQL text unchanged as the node's query, inserting into its columns that are
     * not id columns.
     */
    fun buildCustomQuery(sqlToRun: String, nodeTable: Table): CustomQuery {
        return CustomQuery(sqlToRun, true, nodeTable.filterOutIdColumns())
    }

    fun standardizeQuery(
        sourceColumns: List<Column>,
        aliased: TableReference,
        columnCompiled: Column,
        valuesCompiled: List<List<Literal>>,
        nodeTable: Table
    ): StandardizeQuery {
        return StandardizeQuery(
            sourceColumns,
            aliased,
            columnCompiled,
            valuesCompiled,
            true,
            nodeTable.filterOutIdColumns()
        )
    }

    fun castQuery(selectColumnsMap: Map<String, Expression>, field: FieldInfo): Cast {
        // A field whose old name is not in the map becomes a Null cast to the field's type.
        val expr = selectColumnsMap[field.oldName] ?: Null
        return Cast(expr, field.type)
    }

    fun unnestSingleField(
        jsonPath: DeclaredJsonPathExpression,
        shouldExpand: Boolean,
        targetType: FieldType,
        column: Column,
        functionProvider: FunctionProvider
    ): Expression {
        val jsonPathExpression = jsonPath.parsedExpression
        // True when the parsed path is not a MainRoot or is a MainRoot with a null value.
        val isNull = (jsonPathExpression as? MainRoot)?.value == null
        // Without expansion such a path yields a null cast to the column's type instead of a JSON
        // extraction.
        return if (isNull && !shouldExpand) {
            castNullToColumn(column)
        } else {
            // Scalar targets without expansion use the plain extract; object or array targets, or
            // any expansion, use the structure extract, which also receives constructsArray.
            val extractor = if (targetType !is ObjectType && targetType !is ArrayType && !shouldExpand) {
                functionProvider.jsonExtract(
                    column,
                    stringJsonPath(functionProvider, jsonPathExpression),
                    targetType
                )
            } else {
                functionProvider.jsonExtractStructure(
                    column,
                    stringJsonPath(functionProvider, jsonPathExpression),
                    targetType,
                    jsonPath.constructsArray
                )
            }
            // A MainRoot path with a null value reaches here only when expanding; it returns the
            // column itself and drops the extractor built above.
            if (jsonPathExpression is MainRoot && jsonPathExpression.value == null) column else extractor
        }
    }
}
