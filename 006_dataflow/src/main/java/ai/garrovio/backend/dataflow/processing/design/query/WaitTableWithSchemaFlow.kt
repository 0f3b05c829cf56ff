/*
 * Adapts a Boolean readiness flow into a flow of table schemas: collecting it collects the source
 * through a WaitTableWithSchemaCollector, so each source emission produces exactly one
 * fetchTableSchema result.
 */
package ai.garrovio.backend.dataflow.processing.design.query

import ai.garrovio.backend.dataflow.processing.design.db.TableWithSchema
import ai.garrovio.types.identifiers.DeclaredNodeReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WaitTableWithSchemaFlow(
    private val source: Flow<Boolean>,
    private val manager: DesignNodeQueryManager,
    private val reference: DeclaredNodeReference,
) : Flow<TableWithSchema?> {

    override suspend fun collect(collector: FlowCollector<TableWithSchema?>) =
        source.collect(WaitTableWithSchemaCollector(collector, manager, reference))
}
