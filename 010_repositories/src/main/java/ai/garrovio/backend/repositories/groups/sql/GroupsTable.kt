/*
 * Defines the Exposed table "group", keyed by a string id, with name, an owner defaulting to
 * empty, indexed reading and writing permission arrays, and optional indexed team JSON.
 */
package ai.garrovio.backend.repositories.groups.sql

import ai.garrovio.backend.db.postgresql.types.textArray
import ai.garrovio.backend.repositories.sql.entities.StringIdTable

object GroupsTable : StringIdTable("group") {
    val name = varchar("name", 1048575)
    val owner = varchar("owner", 1048575).default("")
    val readingPermissions = textArray("reading_permissions").index()
    val writingPermissions = textArray("writing_permissions").index()
    val teamJson = varchar("team_json", 1048575).nullable().index()
}
