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

/**
 * Sorts the result of a grouping by the aggregation named [targetAggregation], or, when it is null, by
 * the grouped column [targetColumn].
 */
@Serializable
data class CompiledSortByColumnOrAggregation(
    val targetAggregation: String?,
    val sortKind: SortKind,
    val specialValuesLocation: SpecialValuesLocation,
    val targetColumn: CompiledField? = null,
) {
    /** The sort of a grouped column as a plain sort; null for a sort by an aggregation. */
    fun toCompiledSortBy(): CompiledSortBy? = targetColumn?.let { CompiledSortBy(it, sortKind, specialValuesLocation) }
}
