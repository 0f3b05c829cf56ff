package ai.garrovio.core.api.job

import ai.garrovio.core.table.TableData
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/**
 * A page of the table a job run wrote for the node [nodeId]: page [currentPage] (from 1) of [pagesCount]
 * pages of [pageSize] rows, out of [tableSize] rows; [error] tells why the page could not be read.
 */
@Serializable
data class PageInfo(
    val flowId: FlowId,
    val nodeId: NodeId,
    val currentPage: Int,
    val pageSize: Int,
    val pagesCount: Int,
    val tableSize: String,
    val tableData: TableData,
    val onlyPrimitiveColumns: Boolean = false,
    val error: String? = null,
) {
    /** The rows of the page. */
    val page: TableData get() = tableData
}
