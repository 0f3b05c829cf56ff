/*
 * Keeps one row per user id, the primary key, holding an indexed text array of that user's groups.
 */
package ai.garrovio.backend.repositories.groups.sql

import ai.garrovio.backend.db.postgresql.types.textArray

import org.jetbrains.exposed.v1.core.Table

object UserGroupsTable : Table("user_group") {
    val userId = varchar("user_id", 1048575)
    override val primaryKey = PrimaryKey(userId)
    val groups = textArray("groups").index()
}
