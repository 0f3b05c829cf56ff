/*
 * Integer-keyed table with a JSON text column; sequenceName is derived from tableName, so flows
 * gives flows_id_seq.
 */
package ai.garrovio.backend.repositories.sql.entities

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

open class SyncTable(tableName: String) : IntIdTable(tableName) {
    val sequenceName = "${tableName}_id_seq"
    val json = text("json")
}
