/*
 * Exposes an Exposed JDBC database and expression compiler; the default transaction helper binds
 * statements to this db rather than Exposed's global default connection.
 */
package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.ExpressionCompiler

import org.jetbrains.exposed.v1.core.Transaction
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

interface GarrovioDB {

    /**
     * The database connection instance.
     */
    val db: org.jetbrains.exposed.v1.jdbc.Database
    val expressionCompiler : ExpressionCompiler

    fun <T> transaction(statement: Transaction.() -> T): T = transaction(db, statement = statement)

    fun doDropTableInternal()
    fun manualDrop()
}
