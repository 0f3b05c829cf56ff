package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

/**
 * A column of [table]: its name in the database ([physicalName]), the name users see ([logicalName]),
 * and its [columnType]. In SQL it stands for `"table"."column"`.
 */
open class Column(
    val table: Table,
    val physicalName: String,
    override val logicalName: String,
    override var columnType: IColumnType,
) : ExpressionWithColumnType(), ExpressionWithName<Column>, DdlAware {
    /** The default value the database gives the column. */
    var dbDefaultValue: Expression? = null

    override val hasSideEffects: Boolean get() = false

    override fun toQueryBuilder(queryBuilder: QueryBuilder) = queryBuilder {
        fullIdentity(this)
    }

    /** `name TYPE [NOT NULL] [DEFAULT ...]`, as the column is declared in a CREATE TABLE. */
    fun descriptionDdl(db: Database): String = buildString {
        append(db.identity(this@Column), " ", columnType.sqlType(db))
        if (!columnType.nullable && !columnType.isAutoInc) append(" NOT NULL")
        dbDefaultValue?.let { append(" DEFAULT ", it.toString(db)) }
    }

    override fun createStatement(db: Database): List<String> =
        listOf("ALTER TABLE ${table.pathWithCaseUnchanged(db)} ADD ${descriptionDdl(db)}")

    override fun modifyStatement(db: Database): List<String> =
        listOf("ALTER TABLE ${table.pathWithCaseUnchanged(db)} ${db.dialect.modifyColumn(db, this)}")

    override fun dropStatement(db: Database): List<String> =
        listOf("ALTER TABLE ${table.pathWithCaseUnchanged(db)} DROP COLUMN ${db.identity(this)}")

    override fun equalTo(other: Any?): Boolean =
        other is Column && table == other.table && physicalName == other.physicalName || super.equalTo(other)

    override fun hashCode(): Int = table.hashCode() * 31 + physicalName.hashCode()

    override fun toString(): String = "${table.tablePath}.$physicalName"
}

/** Writes `"table"."column"` (or `alias."column"`). */
fun Column.fullIdentity(queryBuilder: QueryBuilder) = queryBuilder {
    append(db.identity(table), ".", db.identity(this@fullIdentity))
}

/** The type of a column whose values the database numbers itself, from [sequence] when the dialect needs one. */
class AutoIncColumnType(val delegate: ColumnType, val sequence: Sequence?) : IColumnType by delegate {
    override fun sqlType(db: Database): String = when (delegate) {
        is IntegerColumnType -> db.dialect.dataTypeProvider.integerAutoincType()
        is LongColumnType -> db.dialect.dataTypeProvider.longAutoincType()
        else -> delegate.sqlType(db)
    }

    /** The expression that draws the next number, when the dialect draws them from a sequence. */
    fun nextValExpression(db: Database): NextVal? = sequence?.takeIf { db.dialect.needsSequenceToAutoInc }?.let { NextVal(it) }

    override fun nullable(): IColumnType = AutoIncColumnType(delegate.nullable() as ColumnType, sequence)

    override fun nonNullable(): IColumnType = AutoIncColumnType(delegate.nonNullable() as ColumnType, sequence)

    override fun equals(other: Any?): Boolean = other is AutoIncColumnType && delegate == other.delegate

    override fun hashCode(): Int = delegate.hashCode()
}

val IColumnType.isAutoInc: Boolean
    get() = this is AutoIncColumnType || (this is EntityIDColumnType && idColumn.columnType.isAutoInc)

/** The auto-increment type of [column], looking through entity ids. */
fun getAutoIncColumnType(column: Column): AutoIncColumnType? = when (val type = column.columnType) {
    is AutoIncColumnType -> type
    is EntityIDColumnType -> getAutoIncColumnType(type.idColumn)
    else -> null
}

/**
 * The columns an insert gives values for: all but those the database numbers itself
 * (on dialects that number from a sequence the insert draws the number, so the column stays).
 */
fun List<Column>.filterNonAutoIncColumns(db: Database): List<Column> =
    filter { column -> !column.columnType.isAutoInc || getAutoIncColumnType(column)?.nextValExpression(db) != null }
