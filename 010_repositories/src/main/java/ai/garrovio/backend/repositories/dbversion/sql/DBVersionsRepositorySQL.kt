/*
 * Keeps database schema versions in the db_version table through Exposed. The current version is
 * the row with the highest id, and each migration adds a new row in its own transaction.
 */
package ai.garrovio.backend.repositories.dbversion.sql

import ai.garrovio.backend.repositories.dbversion.DBVersionInfo
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepository
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal class DBVersionsRepositorySQL(
    private val db: Database
) : DBVersionsRepository {
    /**
     * Sorting by id in descending order and taking one row picks the newest version; an empty
     * table gives DBVersionInfo.empty.
     */
    override suspend fun getCurrentVersion(): DBVersionInfo = transaction(db) {
        DBVersionsTable
            .selectAll()
            .orderBy(DBVersionsTable.id, SortOrder.DESC)
            .limit(1)
            .firstOrNull()?.let {
                DBVersionInfo(
                    it[DBVersionsTable.id].value,
                    it[DBVersionsTable.versionHash]
                )
            } ?: DBVersionInfo.empty
    }

    override suspend fun migrate(version: DBVersionInfo) {
        transaction(db) {
            // The id comes from the caller rather than being generated, so inserting an id already
            // stored breaks the primary key.
            DBVersionsTable.insert {
                it[id] = version.id
                it[versionHash] = version.versionHash
            }
        }
    }
}
