package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Expression
import ai.garrovio.backend.db.common.sqlBuilder.Schema
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.DataTypeProvider
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.backend.db.common.sqlBuilder.dialects.Namespace

/** A SQL dialect: how a kind of database names its types and functions, and what it supports. */
interface DatabaseDialect {
    val name: String
    val dataTypeProvider: DataTypeProvider
    val functionProvider: FunctionProvider
    val namespace: Namespace

    val supportsFullJoin: Boolean
    val supportsMerge: Boolean
    val supportsCascade: Boolean
    val supportsIfNotExists: Boolean

    /** Whether enumeration values (date parts, formats) are passed to functions as strings. */
    val supportsStringEnums: Boolean

    /** Whether tables are reached by their full path (catalog and schema), not by their name alone. */
    val supportsPath: Boolean

    /** Whether auto-incremented columns draw their numbers from a sequence the insert names. */
    val needsSequenceToAutoInc: Boolean

    fun isAllowedAsColumnDefault(e: Expression): Boolean

    /** The ALTER TABLE clause that gives [column] its current type, nullability and default. */
    fun modifyColumn(db: Database, column: Column): String

    fun createDatabase(name: String): String
    fun dropDatabase(name: String): String
    fun setSchema(schema: Schema): String
    fun createIndexWithType(name: String, table: String, columns: String, type: String): String

    /** The statement that drops the table or view at [dbPath]. */
    fun drop(db: Database, dbPath: DBUnitPath): String

    /** Whether [e] means the connection to the database was lost. */
    fun isIOException(e: Throwable): Boolean

    /** Forgets what was read from the database's metadata, before work whose schema may have changed. */
    fun resetSchemaCaches(db: Database)
}
