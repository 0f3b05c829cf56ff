package ai.garrovio.core.table.views

import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.identifiers.NodeTableViewId
import kotlinx.serialization.Serializable

/** How a view filter compares a column's values with its value. */
@Serializable
enum class ViewFilterOperator {
    Equals, NotEquals, Contains, NotContains, StartsWith, EndsWith,
    Greater, GreaterOrEqual, Less, LessOrEqual, IsEmpty, IsNotEmpty,
}

/** Keeps the rows whose value in the column [columnId] passes [operator] with [value]. */
@Serializable
data class ViewFilterBy(
    val columnId: String,
    val operator: ViewFilterOperator,
    val value: String? = null,
)

/** Orders the rows by the column [columnId]. */
@Serializable
data class ViewSortBy(
    val columnId: String,
    val sortKind: SortKind = SortKind.ASC,
)

/** How the values of a column are summed up in a row of a grouped view. */
@Serializable
enum class ViewAggregation { Count, CountDistinct, Sum, Avg, Min, Max, First }

/** The column [columnId] of a grouped view, summed up by [aggregation]. */
@Serializable
data class ViewGroupByValue(
    val columnId: String,
    val aggregation: ViewAggregation,
)

/**
 * How a user views a table, without changing it: grouped by the columns [groupByColumns] (their
 * other columns summed up by [groupByValues]), then filtered by [filterBy], then sorted by [sortBy].
 */
@Serializable
data class ViewsToApply(
    val filterBy: List<ViewFilterBy> = emptyList(),
    val sortBy: List<ViewSortBy> = emptyList(),
    val groupByColumns: List<String> = emptyList(),
    val groupByValues: List<ViewGroupByValue> = emptyList(),
) {
    /** Whether any view is set. */
    fun isNotEmpty(): Boolean =
        filterBy.isNotEmpty() || sortBy.isNotEmpty() || groupByColumns.isNotEmpty() || groupByValues.isNotEmpty()
}

/** The views a user saved for the table of a node. */
@Serializable
data class NodeTableView(
    override val id: NodeTableViewId,
    val flowId: FlowId,
    val nodeId: NodeId,
    val views: ViewsToApply,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<NodeTableViewId> {
    override fun withId(id: Int): NodeTableView = copy(id = NodeTableViewId(id))
}
