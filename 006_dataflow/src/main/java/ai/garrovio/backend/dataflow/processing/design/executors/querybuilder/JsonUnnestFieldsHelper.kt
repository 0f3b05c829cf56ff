/*
 * Builds the SQL pieces that unnest JSON paths into node columns. jsonUnnestFieldsQuery turns each
 * unnest field into a typed extraction expression keyed by destination name.
 * updateExistingNodeFieldsQuery splits those expressions into extra columns and overrides of
 * existing physical columns, matched through isSameField, and buildUnnestJsonDictionaryFieldsQuery
 * wraps the column lists in a draft insert query. emptyNodeDictionaryQuery doubles matched columns
 * in the same layout as the override path, and buildFilter compiles an is-missing test that can
 * gate the overrides.
 */
@file:Suppress("INVISIBLE_REFERENCE")

package ai.garrovio.backend.dataflow.processing.design.executors.querybuilder

import ai.garrovio.backend.dataflow.processing.design.db.DBDesignQueries
import ai.garrovio.backend.dataflow.processing.design.db.DesignDBInsertStatement
import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.CaseWhenElse
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Coalesce
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionWithType
import ai.garrovio.backend.db.common.sqlBuilder.IColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Query
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.UnnestJsonDictionaryFieldsQuery
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.exprTypeToColumnType
import ai.garrovio.backend.db.common.sqlBuilder.withType
import ai.garrovio.backend.repositories.schema.PhysicalTableField
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.expressions.declared.DeclaredColumnReferenceExpression
import ai.garrovio.expressions.functions.primitive.IsMissingFunction
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.language.main.TypedGarrovioExpression
import ai.garrovio.expressions.type.utils.ExpressionTypeUtils
import ai.garrovio.graph.declared.nodes.CompiledUnnestField
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.serialization.jsonpath.MainRoot

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Used only by the guard branches of buildUnnestJsonDictionaryFieldsQuery.
 */
private val logger = KotlinLogging.logger {}

/**
 * Returns one typed expression per unnest field, keyed by destination field name, reading from
 * jsonSourceColumn.
 */
internal fun jsonUnnestFieldsQuery(
  unnestFields: List<CompiledUnnestField>,
  functionProvider: FunctionProvider,
  jsonSourceColumn: Expression,
  mainObjectType: FieldType,
): Map<String, ExpressionWithType> {
  // associate keeps the last entry, so two unnest fields with the same destination name leave only
  // the later one.
  val fields = unnestFields.associate { unnestField ->
    val destination = unnestField.field
    val destinationType = destination.type

    val jsonPath = unnestField.jsonPath
    val parsedPath = jsonPath.parsedExpression
    // Renders the parsed path into the dialect's string path argument used by both extract calls.
    val unnestJsonPath = DBDesignQueries.stringJsonPath(functionProvider, parsedPath)

    // object and array targets are extracted as structures, everything else as plain values
    val unnestValue = when (destinationType) {
      is ObjectType,
      is ArrayType,
      -> functionProvider.jsonExtractStructure(
        jsonSourceColumn,
        unnestJsonPath,
        destinationType,
        jsonPath.constructsArray
      )

      else -> functionProvider.jsonExtract(
        jsonSourceColumn,
        unnestJsonPath,
        destinationType
      )
    }

    // A bare main-root path with no unbox means the whole source column, typed as mainObjectType,
    // instead of an extraction typed as the destination.
    val unnestValueTyped =
      if (parsedPath is MainRoot && parsedPath.unbox == null) {
        jsonSourceColumn.withType(mainObjectType)
      } else unnestValue.withType(destinationType)

    destination.name to unnestValueTyped
  }

  return fields
}

/**
 * Matches only on equal name and a non-null type strictly convertible to the field's type, so a
 * null type never matches and such a field always counts as additional.
 */
internal fun isSameField(name: String, type: ExpressionType?): (field: PhysicalTableField) -> Boolean {
  return { field ->
    name == field.name && (type != null && ExpressionTypeUtils.isStrictlyConvertibleTo(type, field.type))
  }
}

/*
  Fields without a matching existing field become additional columns; matching existing fields get their type aligned
 */
internal fun updateExistingNodeFieldsQuery(
  jsonFieldsCompiled: Map<String, ExpressionWithType>,
  sourcePhysicalSchema: PhysicalTableSchema,
  sourceColumns: List<Column>,
  filterExpression: Expression? = null
): Pair<List<Expression>, List<Expression>> {
  // Preview fields are excluded, so they are never overridden and never block a new column.
  val existingFields = sourcePhysicalSchema.nonPreviewFields

  // Every compiled field with no matching existing field becomes an extra column, returned as the
  // second element of the pair.
  val additionalFields = jsonFieldsCompiled.filter { nameType ->
    existingFields.none(isSameField(nameType.key, nameType.value.type))
  }

  val additionalColumns = additionalFields.map { it.value.expression }

  // Both maps are keyed by the physical systemName so they can be looked up by Column.physicalName
  // below.
  val overwriteType = mutableMapOf<String, IColumnType>()
  val overwriteColumn = mutableMapOf<String, Expression>()

  jsonFieldsCompiled.forEach { (name, exprType) ->
    val byName = isSameField(name, exprType.type)
    val expression = exprType.expression
    // Only the first matching existing field is overridden.
    val sourceField = existingFields.firstOrNull(byName)
    if (sourceField != null) {
      // Uses the common type of old and new, falling back to the existing type when none exists or
      // the new type is not a FieldType; if no column type results, nothing is stored and the
      // casts below get null.
      val mergedType =
        ExpressionTypeUtils.calculateCommonType(sourceField.type, exprType.type as? FieldType) ?: sourceField.type
      val iMergedType = exprTypeToColumnType(mergedType, true)
      if (iMergedType != null) overwriteType[sourceField.systemName] = iMergedType

      overwriteColumn[sourceField.systemName] = expression
    }
  }

  // Each overridden column emits itself followed by its replacement, others emit once; for columns
  // [a, b] with b matched the result is [a, b, Coalesce(Cast(newB), Cast(b))].
  val overwriteSourceColumns = sourceColumns.flatMap { column ->
    val name = column.physicalName
    val overwriteExprType = overwriteColumn[name]
    if (overwriteExprType != null) {
      // With a filter, the new value applies only where the filter holds and the old column is
      // kept elsewhere; the Coalesce then falls back to the old value when the new one is null.
      val filteredBySelection =
        if (filterExpression != null) CaseWhenElse(listOf(filterExpression to overwriteExprType), column)
        else overwriteExprType
      listOf(
        column,
        Coalesce(
          Cast(filteredBySelection, overwriteType[name]),
          Cast(column, overwriteType[name])
        )
      )
    } else listOf(column)
  }

  return overwriteSourceColumns to additionalColumns
}

internal fun emptyNodeDictionaryQuery(
  unnestFields: List<CompiledUnnestField>,
  updateParentColumns: Boolean,
  sourcePhysicalSchema: PhysicalTableSchema,
  sourceColumns: List<Column>,
  nodeTable: Table,
  sourceTable: TableReference
): Sequence<DesignDBInsertStatement> {
  // Doubles each matched column, mirroring the column and replacement pair of
  // updateExistingNodeFieldsQuery so the insert column layout stays aligned.
  val updateColumns = if (updateParentColumns) {
    val updateFields = unnestFields.mapNotNull { unnestField ->
      val destination = unnestField.field
      val existingFields = sourcePhysicalSchema.nonPreviewFields
      existingFields.firstOrNull(isSameField(destination.name, destination.type))?.systemName
    }.toHashSet()

    sourceColumns.flatMap { column ->
      if (updateFields.contains(column.physicalName)) {
        listOf(column, column)
      } else {
        listOf(column)
      }
    }
  } else sourceColumns

  // Always a single insert statement.
  return sequenceOf(DBDesignQueries.insertStatementWithEmptyColumns(nodeTable, updateColumns, sourceTable))
}

internal fun buildFilter(
  filterBy: DeclaredColumnReferenceExpression,
  expressionCompiler: ExpressionCompiler,
  aliasedResolveTable: ResolveTable,
  sourceTable: TableReference,
  flowSettings: FlowSettings
): Expression? {
  // No parsed expression means no filter, so callers get null.
  val filterByExpression = filterBy.parsedExpression ?: return null
  // Wraps the referenced column in the is-missing function; the type map marks the call as Boolean
  // and the operand with its own type, or PrimitiveType.default when untyped.
  val expr = FunctionInvocation(ReferenceName(IsMissingFunction.name), listOf(filterByExpression.expression))
  val exprType = TypedGarrovioExpression(
    expression = expr,
    exprTypes = mapOf(
      expr to PrimitiveType.Boolean,
      filterByExpression.expression to (filterByExpression.type ?: PrimitiveType.default)
    )
  )

  // sourceTable must be a Table here, since any other TableReference fails the cast.
  return expressionCompiler
    .toSqlExpression(aliasedResolveTable, sourceTable as Table, exprType, flowSettings)
    .expression
}

/** A reference to the column [field], with the field's type. */
internal fun columnReference(field: CompiledField): DeclaredColumnReferenceExpression {
  val reference = ReferenceName(field.name)
  return DeclaredColumnReferenceExpression(field.name, TypedGarrovioExpression(reference, mapOf(reference to field.type)))
}

internal fun declareColumn(
  sourceTable: Table,
  field: CompiledField,
  columnType: ColumnType,
): Column {
  return Column(sourceTable, field.name, field.name, columnType)
}

/**
 * Builds a draft insert of selectedColumns into destinationColumns from joinWithDictionary, or
 * null when the column lists cannot be paired.
 */
internal fun buildUnnestJsonDictionaryFieldsQuery(
  destinationColumns: List<Column>,
  selectedColumns: List<Expression>,
  aliased: TableReference?,
  joinWithDictionary: Query,
  offsetRowId: Int = 0
): Query? = when {
  // An empty selection yields no query, only a warning.
  selectedColumns.isEmpty() -> {
    logger.warn { "No selected columns was provided in dictionary" }
    null
  }

  // Destination may hold more columns than the selection but not fewer: 3 destination with 2
  // selected passes, 2 destination with 3 selected returns null.
  destinationColumns.size < selectedColumns.size -> {
    logger.error { "Different number of columns, destination: ${destinationColumns.size}, selected: ${selectedColumns.size}" }
    null
  }

  else -> UnnestJsonDictionaryFieldsQuery(
    selectedColumns = selectedColumns,
    sourceTable = aliased,
    sourceQuery = joinWithDictionary,
    isDraft = true,
    offsetRowId = offsetRowId,
    insertColumns = destinationColumns
  )
}
