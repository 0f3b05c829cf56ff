package ai.garrovio.graph.declared

import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.introspection.kind.enums.SpecialValuesLocation
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.Serializable

/** Sorts by the column [targetColumn]. */
@Serializable
data class CompiledSortBy(
    val targetColumn: CompiledField,
    val sortKind: SortKind,
    val specialValuesLocation: SpecialValuesLocation,
)

/** Sorts the result of a grouping by the column or aggregation named [targetAggregation]. */
@Serializable
data class CompiledSortByColumnOrAggregation(
    val targetAggregation: String,
    val sortKind: SortKind,
    val specialValuesLocation: SpecialValuesLocation,
)
