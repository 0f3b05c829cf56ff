/*
 * Gets the next value of a named PostgreSQL sequence in the current transaction.
 */
@file:JvmName("RepositorySQLKt")

package ai.garrovio.backend.repositories.sql

import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

internal fun JdbcTransaction.nextId(sequenceName: String): Int {
    val id = exec(
        stmt = "select nextval('$sequenceName')"
    ) {
        // Moves to the single result row before reading column 1.
        it.next()
        it.getInt(1)
    }
    requireNotNull(id) { "Failed to get next id from sequence $sequenceName" }
    return id
}
