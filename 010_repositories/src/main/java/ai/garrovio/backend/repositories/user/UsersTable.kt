package ai.garrovio.backend.repositories.user

import ai.garrovio.backend.repositories.sql.entities.StringIdTable

/** The users known to the sync server, by their id. */
object UsersTable : StringIdTable("user") {
    val email = varchar("email", 1048575).default("")
}
