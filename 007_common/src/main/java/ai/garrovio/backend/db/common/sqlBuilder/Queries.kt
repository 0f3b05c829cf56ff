@file:JvmName("Queries")

package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByExpr
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderByQuery
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.generateResultTable
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.statements.Statement
import ai.garrovio.backend.db.common.sqlBuilder.statements.StatementType
import ai.garrovio.backend.db.common.sqlBuilder.statements.api.ResultSet
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import java.sql.PreparedStatement

/** The sort directions of the SQL builder. */
typealias SortOrder = SortKind

/** A sequence of items that knows its size and can be cut and sorted without being read. */
interface SizedIterable<out T> : Iterable<T> {
    fun count(): Long
    fun limit(n: Int, offset: Long = 0): SizedIterable<T>
    fun empty(): Boolean
    fun copy(): SizedIterable<T>
    fun orderBy(vararg order: Pair<out Expression, SortKind>): SizedIterable<T>
}

/**
 * A SELECT: the fields of [fieldSet] read from its source, filtered by [where], grouped, sorted and cut.
 * Subclasses write their own SQL in [appendSQL]; they start it with [appendWithStatements] and may end it
 * with [addLimit].
 */
open class Query(set: FieldSet, where: Op? = null) : Statement<ResultSet>(StatementType.SELECT, set.source.targetTables()) {
    /** A query whose rows are to be inserted into [insertColumns]: its result has their names and types. */
    constructor(insertColumns: List<Column>, where: Op? = null) : this(generateResultTable(insertColumns), where)

    var fieldSet: FieldSet = set
        private set

    var where: Op? = where
        private set

    var limit: Int? = null
        private set

    var offset: Long = 0
        private set

    var forUpdate: Boolean = false
        private set

    private val groupedByColumns = mutableListOf<Expression>()
    private val orderByExpressions = mutableListOf<Expression>()
    private val withStatements = mutableListOf<QueryBuilder.() -> Unit>()

    /** Adds a `WITH` part, written by [stmt], after those the query has: it may read them. */
    open fun with(stmt: QueryBuilder.() -> Unit): Query = apply { withStatements.add(stmt) }

    /** Adds `WITH` parts, in order. */
    fun with(stmts: List<QueryBuilder.() -> Unit>): Query = apply { withStatements.addAll(stmts) }

    /** Writes `WITH part, part ` when the query has such parts. */
    fun appendWithStatements(queryBuilder: QueryBuilder) {
        if (withStatements.isEmpty()) return
        queryBuilder {
            append("WITH ")
            withStatements.forEachIndexed { index, stmt ->
                if (index > 0) append(", ")
                stmt()
            }
            append(" ")
        }
    }

    @JvmName("appendWithStatementsTo")
    fun QueryBuilder.appendWithStatements() = appendWithStatements(this)

    /** Writes ` LIMIT n [OFFSET m]` when the query is cut. */
    fun addLimit(queryBuilder: QueryBuilder) {
        limit?.let { queryBuilder.append(" LIMIT $it") }
        if (offset > 0) queryBuilder.append(" OFFSET $offset")
    }

    @JvmName("addLimitTo")
    fun QueryBuilder.addLimit() = addLimit(this)

    fun adjustWhere(body: Op?.() -> Op): Query = apply { where = where.body() }

    fun groupBy(vararg columns: Expression): Query = apply { groupedByColumns.addAll(columns) }

    fun orderBy(vararg order: OrderByExpr): Query = apply { orderByExpressions.addAll(order) }

    fun orderBy(order: Collection<OrderByExpr>): Query = apply { orderByExpressions.addAll(order) }

    fun limit(n: Int, offset: Long = 0): Query = apply {
        limit = n
        this.offset = offset
    }

    fun notForUpdate(): Query = apply { forUpdate = false }

    override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
        appendWithStatements(this)
        append("SELECT ")
        fieldSet.fields.appendTo(this) { append(it) }
        append(" FROM ")
        fieldSet.source.describe(this)
        where?.let { append(" WHERE ", it) }
        if (groupedByColumns.isNotEmpty()) {
            append(" GROUP BY ")
            groupedByColumns.appendTo(this) { append((it as? ExpressionAlias)?.aliasOnlyExpression() ?: it) }
        }
        if (orderByExpressions.isNotEmpty()) append(OrderByQuery(orderByExpressions))
        addLimit(this)
        if (forUpdate) append(" FOR UPDATE")
    }

    override fun arguments(db: Database): Iterable<Iterable<SqlArgument>> =
        listOf(QueryBuilder(db).also { appendSQL(it) }.args)

    override fun PreparedStatement.executeInternal(t: Transaction): ResultSet = ResultSet(executeQuery())

    /** Runs the query in [t]; the rows are read as the iterator goes. */
    fun iterator(t: Transaction): Iterator<ResultRow> {
        val (result, _) = executeIn(t)
        return ResultIterator(t.db, requireNotNull(result).value, fieldSet.fields)
    }

    /** Runs the query in [t] and reads all its rows. */
    fun asList(t: Transaction): List<ResultRow> = iterator(t).asSequence().toList()

    /** The number of rows the query returns. */
    fun count(t: Transaction): Long {
        val countQuery = object : Statement<ResultSet>(StatementType.SELECT, targets) {
            override fun appendSQL(queryBuilder: QueryBuilder) = queryBuilder {
                append("SELECT COUNT(*) FROM (")
                this@Query.appendSQL(this)
                append(") subquery")
            }

            override fun arguments(db: Database) = this@Query.arguments(db)

            override fun PreparedStatement.executeInternal(t: Transaction): ResultSet = ResultSet(executeQuery())
        }
        val resultSet = requireNotNull(countQuery.executeIn(t).first).value
        return resultSet.use { if (it.next()) it.getLong(1) else 0L }
    }
}

/** Selects the columns of this set, filtered by [where]. */
fun FieldSet.select(where: Op?): Query = Query(this, where)

/** Selects [columns] of this set. */
fun ColumnSet.select(columns: List<Expression>): Query = Query(Slice(this, columns))

/** Selects all the columns of this set. */
fun FieldSet.selectAll(): Query = Query(this)
