/*
 * Groups what is known about one source node's table: the Table and its ResolveTable, an aliased
 * TableReference, the source columns and the physical schema.
 */
package ai.garrovio.backend.dataflow.processing.design.domain

import ai.garrovio.backend.db.common.ResolveTable
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableReference
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.types.identifiers.NodeId

data class SourceInfo(
    val sourceTable: Table,
    val resolveTable: ResolveTable,
    val aliased: TableReference,
    val sourceColumns: List<Column>,
    val aliasedResolveTable: ResolveTable,
    val physicalSchema: PhysicalTableSchema,
    val sourceNode: NodeId
)
