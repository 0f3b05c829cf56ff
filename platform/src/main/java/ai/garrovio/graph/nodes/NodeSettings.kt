package ai.garrovio.graph.nodes

import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.introspection.kind.enums.SpecialValuesLocation
import ai.garrovio.graph.enums.introspection.SpecialValuesLocationIntrospection
import ai.garrovio.types.graph.expression.FieldType
import kotlinx.serialization.Serializable

/** A column named by an expression of the node's input (its name, quoted when needed). */
@Serializable
data class ColumnExpression(val expression: String)

/** A new column [name] computed by [expression], put at position [putAt] (1-based; the end when null), or replacing [replacedFieldName]. */
@Serializable
data class NewFieldDeclaration(
    val name: String,
    val expression: String,
    val putAt: Int? = null,
    val replacedFieldName: String? = null,
)

/** A column [name] computed by the aggregation [expression] (`Sum(amount)` ...). */
@Serializable
data class AggregationDeclaration(
    val name: String,
    val expression: String,
)

/** Orders rows by [column] (a column of the input, or a column or aggregation the node makes). */
@Serializable
data class SortByDeclaration(
    val column: String,
    val sortKind: SortKind = SortKind.ASC,
    val specialValuesLocation: SpecialValuesLocation = SpecialValuesLocationIntrospection.defaultValue,
)

/** Joins on [main] (an expression of the main table) being equal to [joining] (one of the joining table). */
@Serializable
data class JoinColumnsDeclaration(
    val main: String,
    val joining: String,
)

/** The table joined to the main one, how, and on which columns. */
@Serializable
data class JoiningTableDeclaration(
    val joinKind: JoinKind = JoinKind.INNER,
    val joinColumns: List<JoinColumnsDeclaration> = emptyList(),
)

/** A column kept, renamed to [newName] when it is set. */
@Serializable
data class SliceFieldDeclaration(
    val name: String,
    val newName: String? = null,
)

/** The values found in the column [sourceColumn], of type [valueType] (filled from the input's data). */
@Serializable
data class ColumnValuesDeclaration(
    val sourceColumn: ColumnExpression,
    val values: List<String> = emptyList(),
    val valueType: FieldType? = null,
)

/** A pivot whose columns are the values of [sourceColumn], each holding [aggregation] of its rows. */
@Serializable
data class ValuesAsColumnsDeclaration(
    val sourceColumn: ColumnValuesDeclaration,
    val aggregation: String = "",
)

/** A standardized value: the values of [sourceValues] become [value]. */
@Serializable
data class StandardizeMapping(
    val value: String,
    val sourceValues: List<String>,
)

/** A field read from a JSON value at [path] into the column [name] of [type]. */
@Serializable
data class UnnestFieldDeclaration(
    val name: String,
    val path: String,
    val type: FieldType,
)
