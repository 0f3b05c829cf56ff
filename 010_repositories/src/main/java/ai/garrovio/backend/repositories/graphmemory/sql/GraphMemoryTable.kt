/*
 * Defines the Exposed table graph_memory, whose rows pair an integer value with a flow row from
 * FlowKeysTable.
 */
package ai.garrovio.backend.repositories.graphmemory.sql

import ai.garrovio.backend.repositories.flow.FlowKeysTable
import ai.garrovio.backend.repositories.sql.entities.SyncTableWithPermissions
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.EntityID

object GraphMemoryTable : SyncTableWithPermissions("graph_memory", 10485759) {
  var graphMemoryId: Column<Int> = integer("graph_memory")
  /**
   * Foreign key to FlowKeysTable, indexed so rows can be found by flow.
   */
  var flowId: Column<EntityID<Int>> = reference("flow_id", FlowKeysTable).index()
}
