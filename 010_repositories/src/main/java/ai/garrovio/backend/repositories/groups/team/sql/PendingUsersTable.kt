/*
 * Exposed table for pending_user rows, each pairing an email with a group ID.
 */
package ai.garrovio.backend.repositories.groups.team.sql

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

object PendingUsersTable : Table(name = "pending_user") {
    var email: Column<String> = this.varchar("email", 1048575).index()
    var groupId: Column<String> = this.varchar("group_id", 1048575).index()

    /**
     * The composite key allows one row per email and group pair, so the same email can be pending
     * in several groups.
     */
    override val primaryKey = PrimaryKey(email, groupId)
}
