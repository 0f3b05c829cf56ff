package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.db.common.sqlBuilder.AutoIncColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.dialects.FunctionProvider
import ai.garrovio.core.graph.node.compiled.CompiledNode

/** The SQL creating a unique key. */
internal data class UniqueKeySql(val creation: String)

/** A table at [unit] with the columns of this one (names and types; none numbered by the database). */
internal fun Table.duplicate(unit: DBUnitPath): Table = Table(unit).also { copy ->
    columns.forEach { column ->
        val type = (column.columnType as? AutoIncColumnType)?.delegate ?: column.columnType
        copy.registerColumn(column.physicalName, column.logicalName, type)
    }
}

/**
 * `CREATE TABLE` of this table, its columns named as users see them when [config] uses logical names, the table
 * dropped first when it is to be replaced.
 */
internal fun Table.complexCreateStatement(db: Database, config: TableCreationConfig): List<String> {
    val columnsDdl = columns.joinToString { if (config.useLogicalNames) it.logicalDescriptionDdl(db) else it.physicalDescriptionDdl(db) }
    val create = "CREATE TABLE ${if (config.createOrReplace) "" else "IF NOT EXISTS "}${pathWithCaseUnchanged(db)} ($columnsDdl)"
    return if (config.createOrReplace) dropStatement(db) + create else listOf(create)
}

/** The column's declaration by its name in the database. */
internal fun Column.physicalDescriptionDdl(db: Database): String = descriptionDdl(db)

/** The column's declaration by the name users see. */
internal fun Column.logicalDescriptionDdl(db: Database): String = buildString {
    append(db.identity(this@logicalDescriptionDdl, useLogicalNames = true), " ", columnType.sqlType(db))
    if (!columnType.nullable) append(" NOT NULL")
}

/** Makes the values of [key] unique in [table], so that rows can be merged on it. */
internal fun FunctionProvider.createUniqueKey(db: Database, table: Table, key: Column): UniqueKeySql {
    val name = db.identifierManager.quoteTokenIfPossible("${table.nonQuotedTableName}_${key.physicalName}_key")
    return UniqueKeySql("ALTER TABLE ${table.pathWithCaseUnchanged(db)} ADD CONSTRAINT $name UNIQUE (${db.identity(key)})")
}

/** How the runtime's messages name a node. */
internal val CompiledNode.description: String get() = declaration.logName()
