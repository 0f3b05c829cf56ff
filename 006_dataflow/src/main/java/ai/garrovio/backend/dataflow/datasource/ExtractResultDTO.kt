/*
 * Pairs a list of SQL runtime items with a list of drop SQL strings.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem

data class ExtractResultDTO(
  val statements: List<SQLRuntimeItem>,
  val dropSQL: List<String>
)
