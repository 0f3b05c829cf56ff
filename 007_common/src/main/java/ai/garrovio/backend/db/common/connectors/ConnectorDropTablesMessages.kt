/*
 * Keeps in private fields the values that one log message needs, and builds the message text only
 * when invoke is called, not when the object is made. Every class implements `() -> Any`, so any
 * of them can be passed where a message supplier of that type is expected. The transaction
 * messages name the transaction by the text given at construction.
 */
package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import java.sql.SQLException

/** The log messages of [Connector.dropTables] and of its transaction. */
class ConnectorDropTablesClosure2x1x1(private val userTables: List<DBUnitPath>) : () -> Any {
    /**
     * Paths are joined with the default ", " of joinToString, so paths a.b and c.d give "Drop
     * tables: a.b, c.d".
     */
    override fun invoke(): Any = "Drop tables: ${userTables.joinToString { it.fullPath }}"
}

class ConnectorDropTablesClosure2x2(private val cause: SQLException) : () -> Any {
    /**
     * A SQLException with no message shows as "null" through the string template.
     */
    override fun invoke(): Any = "Drop tables failed: ${cause.message}"
}

class ConnectorDropTablesLambdaInlinedCatchClosure1x0x1x1(private val sfx: String) : () -> Any {
    /**
     * sfx follows Catch with no space between them, so " x" gives "Catch x".
     */
    override fun invoke(): Any = "Catch$sfx"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x1(private val name: String) : () -> Any {
    override fun invoke(): Any = "Executable database was closed. Can't execute SQLTransaction($name)"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x2(private val name: String, private val repetitions: Int) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) start, repetitions: $repetitions"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x3x1(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name) finished"
}

/**
 * Has the same text as 1x12 and 1x15, and 1x11, 1x13 and 1x16 share one text in the same way.
 */
class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x10(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x11(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x12(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x13(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x14(private val name: String, private val e: Exception) : () -> Any {
    /**
     * A null message of e is written as "null".
     */
    override fun invoke(): Any = "SQLTransaction($name) failed, can't handle exception, abort: ${e.message}"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x15(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements and connection"
}

class ConnectorDropTablesSuspendImplInlinedTransactionDefaultClosure1x16(private val name: String) : () -> Any {
    override fun invoke(): Any = "SQLTransaction($name): close statements"
}
