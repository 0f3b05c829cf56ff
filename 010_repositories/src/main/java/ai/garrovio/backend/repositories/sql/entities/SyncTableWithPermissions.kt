/*
 * SyncTable variant that adds text-array columns listing reading and writing permissions for every
 * row.
 */
package ai.garrovio.backend.repositories.sql.entities

import ai.garrovio.backend.db.postgresql.types.textArray

open class SyncTableWithPermissions(
    tableName: String,
    val jsonColumnSize: Int = 1048575
) : SyncTable(tableName) {
    /**
     * Each permissions column is indexed separately.
     */
    val readingPermissions = textArray("reading_permissions").index()
    val writingPermissions = textArray("writing_permissions").index()
}
