/*
 * Bundles a FetchId with its Table, a Long size and an exists flag as one immutable value.
 */
package ai.garrovio.backend.dataflow.processing.design.domain

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.types.graph.tableData.FetchId

data class FetchIdWithTable(val fetchId: FetchId,
                            val size: Long,
                            val table: Table,
                            val exists: Boolean)
