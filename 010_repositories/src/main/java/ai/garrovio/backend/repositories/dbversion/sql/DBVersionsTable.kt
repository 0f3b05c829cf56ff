/*
 * Defines db_version with an integer id key and a version_hash varchar of up to 1048575
 * characters.
 */
package ai.garrovio.backend.repositories.dbversion.sql

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

internal object DBVersionsTable : IntIdTable(
    name = "db_version"
) {
    val versionHash = varchar("version_hash", 1048575)
}
