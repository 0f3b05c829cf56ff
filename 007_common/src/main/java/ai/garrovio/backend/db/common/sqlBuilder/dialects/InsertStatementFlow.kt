/*
 * Adapts a flow of row batches into a flow of SQL strings, reading the source only when this flow
 * is collected and emitting one statement per batch, in source order.
 */
package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.dataSources.LoadedRows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Turns each batch of loaded rows into a single multi-row INSERT statement.
class InsertStatementFlow(
    private val source: Flow<LoadedRows>,
    private val destinationTable: Table,
    private val db: Database,
    private val provider: FunctionProvider
): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(object : FlowCollector<LoadedRows> {
            override suspend fun emit(value: LoadedRows) {
                // Values are matched to columns by position, with the i-th column formatting
                // values[i] through the provider, so two rows of three columns give "(a, b,
                // c),\n(d, e, f)".
                val insert = "INSERT INTO ${destinationTable.pathWithCaseUnchanged(db)} VALUES ${
                    value.data.joinToString(",\n") { fileContentRow ->
                        destinationTable.columns.mapIndexed { index: Int, col ->
                            provider.valueToString(col, fileContentRow.values[index] as String)
                        }.joinToString(", ", "(", ")")
                    }
                }"
                // Emitting inside the source collector holds the next batch until downstream has
                // handled this statement.
                collector.emit(insert)
            }
        })
    }
}
