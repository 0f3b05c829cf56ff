package ai.garrovio.backend.db.common.utils

import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.transactions.transactionManager

// Runs the statement in a read-only transaction at the database's default isolation level.
fun <T> readOnlyTransaction(db: Database, statement: JdbcTransaction.() -> T): T =
    transaction(db, db.transactionManager.defaultIsolationLevel, readOnly = true, statement = statement)
