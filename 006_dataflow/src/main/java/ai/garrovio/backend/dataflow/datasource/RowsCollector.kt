/*
 * Collects batches of loaded rows and writes each batch into a table through a single transaction,
 * keeping a shared running count. For each batch it logs any row errors and adds the batch size to
 * lastRowIndex. It then batch-inserts the rows, converting each one with the importer's insertRow,
 * and logs progress against the expected total.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.batchInsert
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

internal class DataImporterInsertDataRowsFromFileClosure3x1(
  private val lastRowIndex: AtomicReference<Int?>,
  private val tableDef: Table,
  private val transaction: Transaction,
  private val importer: DataImporter,
  private val expectedCols: List<Column>,
  private val fields: Map<Int, Pair<String, FunctionImplBase>>,
  private val flowSettings: FlowSettings,
  private val elementsToReadLog: Long,
  private val batchSize: Int,
) : FlowCollector<LoadedRows> {

  override suspend fun emit(value: LoadedRows) {
    // Only the error count and the first error are logged; the batch's rows are still inserted.
    if (value.errors.isNotEmpty()) {
      DataImporter.logger.info {
        "Number of errored lines in this importing batch: ${value.errors.size}, first error in: ${value.errors.first()}"
      }
    }
      // lastRowIndex must be non-null; starting from 100, a 50-row batch sets it to 150 before the
      // insert runs.
      lastRowIndex.set(lastRowIndex.get()!! + value.data.size)
      tableDef.batchInsert(transaction, value.data) {
          with(importer) { insertRow(expectedCols, it, fields, flowSettings) }
      }
      DataImporter.logger.info { "Imported rows ${lastRowIndex.get()} of ${elementsToReadLog} (batchSize: $batchSize)" }
  }
}
