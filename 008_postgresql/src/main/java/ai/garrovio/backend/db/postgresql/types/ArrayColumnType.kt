/*
 * Maps a Kotlin array column to a PostgreSQL text array for Exposed. A value read back may arrive
 * as a JDBC array, a Kotlin array or a collection, and each is turned into an array. A value being
 * written is bound as a JDBC array built on the statement's own connection, so only JDBC
 * statements are accepted.
 */
package ai.garrovio.backend.db.postgresql.types

import org.jetbrains.exposed.v1.core.ColumnType
import org.jetbrains.exposed.v1.core.IColumnType
import org.jetbrains.exposed.v1.core.statements.api.PreparedStatementApi
import org.jetbrains.exposed.v1.core.vendors.currentDialect
import org.jetbrains.exposed.v1.jdbc.statements.jdbc.JdbcPreparedStatementImpl

class ArrayColumnType<T>(
    /** Declared array size in the SQL type; left out when null. */
    private val size: Int? = null
) : ColumnType<Array<T>>() {
    override fun sqlType(): String {
        // A size of 5 gives text[5], and null gives text[].
        val size: Any = size ?: ""
        return "text[$size]"
    }

    override fun notNullValueToDB(value: Array<T>): Any = value

    @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
    override fun valueFromDB(value: Any): Array<T> = when (value) {
        is java.sql.Array -> {
            (value.array as Array<T>)
        }

        is Array<*> -> value as Array<T>

        is Collection<*> -> value.toTypedArray() as Array<T>

        else -> error("Got unexpected array value of type: ${value::class.qualifiedName} ($value)")
    }

    override fun setParameter(stmt: PreparedStatementApi, index: Int, value: Any?) {
        if (value == null) {
            stmt.setNull(index, this)
        } else {
            @Suppress(
                "DEPRECATION_ERROR"
            )
            // A non-JDBC statement fails here with an error instead of binding the value.
            val preparedStatement = stmt as? JdbcPreparedStatementImpl
                ?: error("Currently only JDBC is supported")
            val array = preparedStatement.statement.connection
                .createArrayOf(currentDialect.dataTypeProvider.textType(), value as Array<*>)
            (stmt as JdbcPreparedStatementImpl).set(index, array, this)
        }
    }
}
