package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

/**
 * Represents the interface of the DDL (Data Definition Language) aware objects,
 * which can produce DDL representation of themselves.
 */
interface DdlAware {
    fun createStatement(db: Database): List<String>

    fun modifyStatement(db: Database): List<String>

    fun dropStatement(db: Database): List<String>
}
