/*
 * Collector that ignores the Boolean it receives and, for each one, fetches the referenced node's
 * table schema from the manager and passes the possibly null result downstream.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.design.db.TableWithSchema
import ai.garrovio.types.identifiers.DeclaredNodeReference
import kotlinx.coroutines.flow.FlowCollector

class WaitTableWithSchemaCollector(
    private val downstream: FlowCollector<TableWithSchema?>,
    private val manager: DesignNodeQueryManager,
    private val reference: DeclaredNodeReference,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        downstream.emit(manager.fetchTableSchema(reference))
    }

}
