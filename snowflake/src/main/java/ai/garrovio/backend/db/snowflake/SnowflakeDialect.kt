/*
 * Declares the Snowflake SQL dialect. It wires the Snowflake type provider, function provider and
 * namespace together and turns on full joins, MERGE and CASCADE. It also writes the DDL for
 * changing a column and switching schema, and it decides which driver errors count as a lost
 * connection.
 */
package ai.garrovio.backend.db.snowflake

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.Schema
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace
import ai.garrovio.backend.db.common.sqlBuilder.dialects.VendorDialect
import net.snowflake.client.jdbc.SnowflakeSQLException

object SnowflakeDialect : VendorDialect(
    dialectName = "snowflake",
    dataTypeProvider = SnowflakeDataTypeProvider,
    functionProvider = SnowflakeFunctionProvider,
) {
    override val namespace: Namespace = SnowflakeNamespace

    override val supportsFullJoin: Boolean get() = true

    override val supportsMerge: Boolean get() = true

    override val supportsCascade: Boolean get() = true

    /** Snowflake changes a column's type and nullability, not its default (but for a sequence). */
    override fun modifyColumn(db: Database, column: Column): String {
        val name = db.identity(column)
        // A nullable column drops the NOT NULL constraint; a non-nullable one sets it.
        val nullability = if (column.columnType.nullable) "DROP NOT NULL" else "SET NOT NULL"
        // Type and nullability change in one clause that names the column twice, e.g. `MODIFY
        // COLUMN A SET DATA TYPE <type>, COLUMN A DROP NOT NULL`, with A written by `db.identity`.
        return "MODIFY COLUMN $name SET DATA TYPE ${column.columnType.sqlType(db)}, COLUMN $name $nullability"
    }

    override fun setSchema(schema: Schema): String = "USE SCHEMA ${schema.identifier}"

    /** A lost connection: the SQL states of class 08 (connection exception). */
    override fun isIOException(e: Throwable): Boolean = when (e) {
        is SnowflakeSQLException -> e.sqlState?.startsWith("08") == true
        else -> super.isIOException(e)
    }
}
