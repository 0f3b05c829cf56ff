/*
 * Runs the body of a named SQL transaction that imports rows from a file into a table. When
 * invoked, it sets the session time zone from the flow settings. It then asks the importer for the
 * database columns expected for the table and its physical schema. Next, the importer inserts the
 * rows from the flow in batches under that same transaction. Only after the insert returns does it
 * commit and log completion, so an exception from any earlier step skips the commit. The coroutine
 * scope argument is not used.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.db.common.connectors.Connector
import ai.garrovio.backend.db.common.functions.FunctionImplBase
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.types.graph.settings.flow.FlowSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class DataImporterImportDataInlinedTransactionDefaultClosure1x3(
    private val transaction: Transaction,
    private val name: String,
    private val connector: Connector,
    private val flowSettings: FlowSettings,
    private val importer: DataImporter,
    private val fileDataImage: FileDataImage,
    private val elementsToReadLog: Long,
    private val batchSize: Int,
    private val fields: Map<Int, Pair<String, FunctionImplBase>>,
    private val table: Table,
    private val physicalTableSchema: PhysicalTableSchema,
    private val rowsFlow: Flow<LoadedRows>,
    ) :  suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        with(connector.db) {
            setTimezone(transaction, flowSettings.dateTime().timeZone)

            val fileName = fileDataImage.fileLink.name
            val expectedDbColumns = importer.getExpectedCols(
                physicalTableSchema,
                table,
            )

            with(importer) {
                transaction.insertDataRowsFromFile(
                    fileName = fileName,
                    elementsToReadLog = elementsToReadLog,
                    batchSize = batchSize,
                    fields = fields,
                    tableDef = table,
                    expectedCols = expectedDbColumns,
                    flowSettings = flowSettings,
                    rowsFlow = rowsFlow,
                )
            }

            transaction.commit()

            // This is logged only after commit returns, so the message marks an import that has
            // been committed.
            logger.debug {
                "SQLTransaction($name) finished"
            }
        }
    }
}
