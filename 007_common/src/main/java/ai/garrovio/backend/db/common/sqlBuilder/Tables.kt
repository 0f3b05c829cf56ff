package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.id.EntityID
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.TableType

/** What a query selects: the [fields] of its result, read from [source]. */
interface FieldSet {
    val fields: List<Expression>
    val source: ColumnSet
}

/** A selection of [fields] from [source]. */
class Slice(override val source: ColumnSet, override val fields: List<Expression>) : FieldSet

/** A table or view of the database at [dbUnitPath]. */
open class Table(val dbUnitPath: DBUnitPath) : ColumnSet(), DdlAware {
    /** The path of the table, unquoted: `catalog.schema.name`. */
    val tablePath: String get() = dbUnitPath.fullPath
    open val tableName: String get() = dbUnitPath.name
    val nonQuotedTableName: String get() = dbUnitPath.name
    val schemaName: String? get() = dbUnitPath.schema
    val catalogName: String? get() = dbUnitPath.catalog
    val type: TableType get() = dbUnitPath.type

    /** The primary key, declared by [entityId] and [autoIncrement] columns. */
    val primaryKey: PrimaryKey? get() = columns.filter { it.columnType.isAutoInc || it.columnType is EntityIDColumnType }
        .takeIf { it.isNotEmpty() }?.let { PrimaryKey(it) }

    /** The column the database numbers itself. */
    val autoIncColumn: Column? get() = columns.firstOrNull { it.columnType.isAutoInc }

    /** Adds a column to the table. */
    fun registerColumn(name: String, logicalName: String, type: IColumnType): Column =
        Column(this, name, logicalName, type).also { _columns.add(it) }

    fun varchar(name: String, length: Int): Column = registerColumn(name, name, VarCharColumnType(length))

    fun long(name: String): Column = registerColumn(name, name, LongColumnType())

    /** Makes [column] numbered by the database, from the sequence [seqName] where the dialect needs one. */
    fun autoIncrement(column: Column, seqName: String? = null): Column = column.apply {
        columnType = AutoIncColumnType(columnType as ColumnType, seqName?.let { Sequence(it) })
    }

    /** Makes [column] hold the [EntityID]s of this table's rows. */
    fun entityId(column: Column): Column = column.apply {
        columnType = EntityIDColumnType(Column(this@Table, physicalName, logicalName, columnType))
    }

    /** The quoted path of the table as this database spells it. */
    open fun pathWithCaseUnchanged(db: Database): String = dbUnitPath.quotedPath(db)

    /** The quoted name of the table. */
    open fun nameWithCaseUnchanged(db: Database): String = dbUnitPath.quotedName(db)

    override fun describe(queryBuilder: QueryBuilder) {
        queryBuilder.append(pathWithCaseUnchanged(queryBuilder.db))
    }

    override fun createStatement(db: Database): List<String> {
        if (type == TableType.VIEW) return emptyList()
        val columnsDdl = columns.joinToString { it.descriptionDdl(db) }
        val primaryKeyDdl = primaryKey?.let { pk -> ", PRIMARY KEY (${pk.columns.joinToString { db.identity(it) }})" }.orEmpty()
        return listOf("CREATE TABLE IF NOT EXISTS ${pathWithCaseUnchanged(db)} ($columnsDdl$primaryKeyDdl)")
    }

    override fun modifyStatement(db: Database): List<String> = columns.flatMap { it.modifyStatement(db) }

    override fun dropStatement(db: Database): List<String> {
        val kind = if (type == TableType.VIEW) "VIEW" else "TABLE"
        val cascade = if (db.dialect.supportsCascade) " CASCADE" else ""
        return listOf("DROP $kind IF EXISTS ${pathWithCaseUnchanged(db)}$cascade")
    }

    override fun equals(other: Any?): Boolean =
        other is Table && other !is Alias && javaClass == other.javaClass && dbUnitPath == other.dbUnitPath

    override fun hashCode(): Int = dbUnitPath.hashCode()

    override fun toString(): String = "Table($tablePath)"
}

/** The columns of a primary key. */
class PrimaryKey(val columns: List<Column>)

/** [delegate] under another name: its columns belong to the alias and are written `alias."column"`. */
open class Alias(val delegate: Table, val alias: String) : Table(delegate.dbUnitPath) {
    init {
        delegate.columns.forEach { registerColumn(it.physicalName, it.logicalName, it.columnType) }
    }

    override val tableName: String get() = alias

    /** The column of this alias that stands for [original]. */
    operator fun get(original: Column): Column = columns.first { it.physicalName == original.physicalName }

    override fun describe(queryBuilder: QueryBuilder) = queryBuilder {
        append(delegate.pathWithCaseUnchanged(db), " ", db.identifierManager.quoteTokenIfPossible(alias))
    }

    override fun equals(other: Any?): Boolean = other is Alias && alias == other.alias && delegate == other.delegate

    override fun hashCode(): Int = delegate.hashCode() * 31 + alias.hashCode()

    override fun toString(): String = "Alias($tablePath as $alias)"
}

fun Table.alias(alias: String): Alias = Alias(this, alias)

/** A query used as a table, named [alias]. */
class QueryAlias(val query: Query, val alias: String) : ColumnSet() {
    override val columns: List<Column> get() = query.fieldSet.fields.filterIsInstance<Column>()

    override fun describe(queryBuilder: QueryBuilder) = queryBuilder {
        append("(")
        query.appendSQL(this)
        append(") ", db.identifierManager.quoteTokenIfPossible(alias))
    }
}

/** [table] joined with the [joinParts]. */
class Join(val table: ColumnSet) : ColumnSet() {
    /** One joined set: how, on which columns, under which extra condition. */
    class JoinPart(
        val joinType: JoinKind,
        val joinPart: ColumnSet,
        val conditions: List<Pair<Expression, Expression>>,
        val additionalConstraint: (ExpressionBuilder.() -> Op)? = null,
    ) {
        /** Writes the ON conditions: `a = b AND ... AND constraint`. */
        fun appendConditions(builder: QueryBuilder) = builder {
            conditions.appendTo(this, " AND ") { (first, second) -> append(first, " = ", second) }
            additionalConstraint?.let {
                if (conditions.isNotEmpty()) append(" AND ")
                append(" (", ExpressionBuilder.it(), ")")
            }
        }
    }

    val joinParts: MutableList<JoinPart> = mutableListOf()

    constructor(
        table: ColumnSet,
        otherTable: ColumnSet,
        joinColumns: Array<Pair<Expression, Expression>>?,
        joinKind: JoinKind,
        additionalConstraint: (ExpressionBuilder.() -> Op)? = null,
    ) : this(table) {
        joinParts.add(JoinPart(joinKind, otherTable, joinColumns?.toList() ?: emptyList(), additionalConstraint))
    }

    constructor(table: ColumnSet, otherTable: ColumnSet, joinKind: JoinKind) : this(table, otherTable, null, joinKind)

    override val columns: List<Column> get() = table.columns + joinParts.flatMap { it.joinPart.columns }

    override fun join(
        otherTable: ColumnSet,
        joinKind: JoinKind,
        joinColumns: Array<Pair<Expression, Expression>>?,
        additionalConstraint: (ExpressionBuilder.() -> Op)?,
    ): Join = apply { joinParts.add(JoinPart(joinKind, otherTable, joinColumns?.toList() ?: emptyList(), additionalConstraint)) }

    override fun describe(queryBuilder: QueryBuilder) = queryBuilder {
        table.describe(this)
        joinParts.forEach { part ->
            append(" ${part.joinType} JOIN ")
            val bracketed = part.joinPart is Join
            if (bracketed) append("(")
            part.joinPart.describe(this)
            if (bracketed) append(")")
            if (part.joinType != JoinKind.CROSS) {
                append(" ON ")
                if (part.conditions.isEmpty() && part.additionalConstraint == null) append("TRUE") else part.appendConditions(this)
            }
        }
    }
}
