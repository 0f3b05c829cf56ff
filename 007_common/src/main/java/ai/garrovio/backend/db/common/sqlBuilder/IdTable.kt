/*
 * Defines a table keyed by a long id auto-incremented from "<table name>_id_seq".
 */
package ai.garrovio.backend.db.common.sqlBuilder

class IdTable(tablePath: DBUnitPath, idName: String = "id") : Table(tablePath) {

    val id = entityId(autoIncrement(this.long(idName), seqName = "${tablePath.name}_id_seq"))
}
