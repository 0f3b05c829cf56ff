/*
 * Groups a table that lacks preview fields with its physical schema and the declared node it
 * belongs to.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.types.identifiers.DeclaredNodeReference

data class TableWithSchema(
  val tableWithoutPreviewFields: Table,
  val physicalSchema: PhysicalTableSchema,
  val nodeReference: DeclaredNodeReference,
)
