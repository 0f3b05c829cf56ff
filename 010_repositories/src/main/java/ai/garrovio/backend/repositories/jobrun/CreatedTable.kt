/*
 * Bundles a user table's Table with the SQL that drops it and, optionally, the SQL that recreates
 * it, all computed once by the companion factory from a PhysicalTable and a database. The private
 * constructor means instances only come from that factory.
 */
package ai.garrovio.backend.repositories.jobrun

import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.user.tables.UserTableId

data class CreatedTable private constructor(
    val id: UserTableId,
    val table: Table,
    val creationSql: List<String>,
    val dropSql: List<String>,
    val tableAlreadyExists: Boolean,
) {
    companion object {
        fun create(
            physicalTable: PhysicalTable,
            db: Database,
            tableCreationConfig: TableCreationConfig,
            userTableId: UserTableId,
            tableExists: Boolean
        ): CreatedTable {
            // Drop statements come from the full table and are computed in both branches, so
            // dropSql is filled even when no creation SQL is generated.
            val dropSql = physicalTable.table.dropStatement(db)
            val sql = if (tableCreationConfig.generateCreationSql) {
                // Creation SQL begins with the drop statements, so running the list in order drops
                // the existing table before creating the version without preview fields.
                dropSql + SchemaUtils.createMissingTablesAndColumnsSQL(
                    db,
                    physicalTable.tableWithoutPreviewFields,
                    tableCreationConfig = tableCreationConfig
                )
            } else {
                // With generation disabled, creationSql is empty while dropSql stays populated.
                emptyList()
            }
            // tableExists is stored exactly as passed; nothing here checks it against the
            // database.
            return CreatedTable(
                userTableId,
                physicalTable.table,
                sql,
                dropSql,
                tableExists
            )
        }
    }
}
