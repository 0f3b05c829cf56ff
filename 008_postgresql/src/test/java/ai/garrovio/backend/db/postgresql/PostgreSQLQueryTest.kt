package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.select
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** SQL built through the PostgreSQL dialect runs on the server and returns the rows it describes. */
class PostgreSQLQueryTest {
    @Test
    fun `a select with a filter, a group by and a sort`() = runBlocking<Unit> {
        val total = PostgreSQLFunctionProvider.sum(Sales.amount)
        // the discrete median: a value of the group
        val median = PostgreSQLFunctionProvider.median(Sales.amount)
        val query = Sales.table.slice(Sales.region, total, median)
            .select(with(ExpressionBuilder) { Sales.amount greater doubleLiteral(2.0) })
            .groupBy(Sales.region)
            .orderBy(OrderWithoutNull(total, SortKind.DESC))
        val rows = transaction(Sales.db, "SalesByRegion") { query.asList(this) }

        assertEquals(
            listOf(listOf("south", 20.0, 20.0), listOf("north", 15.0, 4.5), listOf("east", 7.0, 7.0)),
            rows.map { row -> listOf(row[0], (row[1] as Number).toDouble(), (row[2] as Number).toDouble()) },
        )
    }
}
