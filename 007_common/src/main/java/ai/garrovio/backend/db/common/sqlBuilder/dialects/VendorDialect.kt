/*
 * Gives vendor dialects a shared base: a subclass passes its name and its type and function
 * providers, then overrides only the flags and statements it spells otherwise. The feature flags
 * start from the narrow side, so full joins, merges and cascading drops stay off until a dialect
 * turns them on. The connection-loss test here decides the single retry in
 * DatabaseMetadata.safeMetadataRequest, and resetSchemaCaches clears that class's cached metadata.
 */
package ai.garrovio.backend.db.common.sqlBuilder.dialects

import ai.garrovio.backend.db.common.DatabaseDialect
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.Schema
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import java.io.IOException

/** A dialect named [dialectName], with standard SQL defaults for what it does not override. */
abstract class VendorDialect(
    val dialectName: String,
    override val dataTypeProvider: DataTypeProvider,
    override val functionProvider: FunctionProvider,
) : DatabaseDialect {
    override val name: String get() = dialectName

    /**
     * Table.dropStatement reads supportsCascade, so by default its DROP statement gets no CASCADE
     * suffix.
     */
    override val supportsFullJoin: Boolean get() = false
    override val supportsMerge: Boolean get() = false
    override val supportsCascade: Boolean get() = false
    override val supportsIfNotExists: Boolean get() = true
    override val supportsStringEnums: Boolean get() = true
    override val supportsPath: Boolean get() = true
    override val needsSequenceToAutoInc: Boolean get() = false

    override fun isAllowedAsColumnDefault(e: Expression): Boolean = e is Literal

    override fun modifyColumn(db: Database, column: Column): String = "MODIFY COLUMN ${column.descriptionDdl(db)}"

    override fun createDatabase(name: String): String = "CREATE DATABASE IF NOT EXISTS $name"

    override fun dropDatabase(name: String): String = "DROP DATABASE IF EXISTS $name"

    override fun setSchema(schema: Schema): String = "SET SCHEMA ${schema.identifier}"

    override fun createIndexWithType(name: String, table: String, columns: String, type: String): String =
        "CREATE INDEX $name ON $table $columns USING $type"

    /**
     * Adds no CASCADE, whatever supportsCascade says. A VIEW path gives DROP VIEW IF EXISTS, and
     * every other type gives TABLE.
     */
    override fun drop(db: Database, dbPath: DBUnitPath): String {
        val kind = if (dbPath.type == TableType.VIEW) "VIEW" else "TABLE"
        return "DROP $kind IF EXISTS ${dbPath.quotedPath(db)}"
    }

    /**
     * Looks only one cause deep. An IOException wrapped twice is not matched, so
     * safeMetadataRequest rethrows instead of reopening the connection.
     */
    override fun isIOException(e: Throwable): Boolean = e is IOException || e.cause is IOException

    override fun resetSchemaCaches(db: Database) = db.databaseMetadata.resetCaches()
}
