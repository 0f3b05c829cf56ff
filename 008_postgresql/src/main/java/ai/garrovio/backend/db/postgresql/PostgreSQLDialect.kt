/*
 * Supplies PostgreSQL behavior to the shared SQL builder. It passes its data type and function
 * providers to VendorDialect, exposes PostgreSQLNamespace for function names, and reports that
 * full joins, MERGE and cascades are supported. Its methods return DDL text for column changes,
 * databases, search_path and typed indexes, and isIOException classifies driver errors by their
 * SQLState.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Schema
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace
import ai.garrovio.backend.db.common.sqlBuilder.dialects.VendorDialect

import org.postgresql.util.PSQLException

object PostgreSQLDialect : VendorDialect(
    dialectName = "postgresql",
    dataTypeProvider = PostgreSQLDataTypeProvider,
    functionProvider = PostgreSQLFunctionProvider
) {
    override val namespace: Namespace = PostgreSQLNamespace

    override val name: String
        get() = "postgresql"

    /**
     * Compared exactly against PSQLException.sqlState; a null state is not in the list, so it
     * gives false.
     */
    private val errorStates: List<String> =
        listOf("08000", "08003", "08006", "58030")

    override val supportsFullJoin: Boolean
        get() = true

    override val supportsMerge: Boolean
        get() = true

    override val supportsCascade: Boolean
        get() = true

    override fun isAllowedAsColumnDefault(e: Expression): Boolean {
        return true
    }

    /**
     * Returns only ALTER COLUMN actions, with no ALTER TABLE prefix. For example, a nullable
     * column with a default gives 'ALTER COLUMN <id> TYPE <type>,ALTER COLUMN <id> DROP NOT NULL,
     * ALTER COLUMN <id> SET DEFAULT <default>'.
     */
    override fun modifyColumn(db: Database, column: Column): String {
        return buildString {
            val colName = db.identity(column)
            append("ALTER COLUMN $colName TYPE ${column.columnType.sqlType(db)},")
            append("ALTER COLUMN $colName ${if (column.columnType.nullable) "DROP " else "SET "}NOT NULL")
            // With no default value nothing is appended, so any current default is kept.
            column.dbDefaultValue?.let { df ->
                append(", ALTER COLUMN $colName SET DEFAULT ${PostgreSQLDataTypeProvider.processForDefaultValue(df)}")
            }
        }
    }

    override fun createDatabase(name: String): String {
        return "CREATE DATABASE $name"
    }

    override fun dropDatabase(name: String): String {
        return "DROP DATABASE $name"
    }
    override fun setSchema(schema: Schema): String {
        return "SET search_path TO ${schema.identifier}"
    }
    /**
     * No parentheses are added: name idx, table t, columns "(a)" and type gin give 'CREATE INDEX
     * idx ON t USING gin (a)'.
     */
    override fun createIndexWithType(name: String, table: String, columns: String, type: String): String {
        return "CREATE INDEX $name ON $table USING $type $columns"
    }

    override fun isIOException(e: Throwable): Boolean {
        return when (e) {
            is PSQLException -> e.sqlState in errorStates
            else -> false
        }
    }
}
