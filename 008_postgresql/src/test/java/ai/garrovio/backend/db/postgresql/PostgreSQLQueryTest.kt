/*
 * Runs SQL built with the PostgreSQL function provider against the sales table on the local server
 * and checks the rows that come back. One test runs a filtered, grouped and sorted query; the
 * other unnests a JSON array literal into one row per element.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.ExpressionBuilder
import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.backend.db.common.sqlBuilder.connection.transaction
import ai.garrovio.backend.db.common.sqlBuilder.doubleLiteral
import ai.garrovio.backend.db.common.sqlBuilder.select
import ai.garrovio.backend.db.common.sqlBuilder.stringLiteral
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.PrimitiveType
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
        // Amount > 2.0 drops sale 5 (1.0). North keeps 10.5 and 4.5, summing to 15 with a discrete
        // median of 4.5 rather than 7.5, while south and east have one sale each.
        val query = Sales.table.slice(Sales.region, total, median)
            .select(with(ExpressionBuilder) { Sales.amount greater doubleLiteral(2.0) })
            .groupBy(Sales.region)
            .orderBy(OrderWithoutNull(total, SortKind.DESC))
        val rows = transaction(Sales.db, "SalesByRegion") { query.asList(this) }

        // Ordered by total descending: south 20, north 15, east 7. Numbers are compared as doubles
        // whatever type the driver returns.
        assertEquals(
            listOf(listOf("south", 20.0, 20.0), listOf("north", 15.0, 4.5), listOf("east", 7.0, 7.0)),
            rows.map { row -> listOf(row[0], (row[1] as Number).toDouble(), (row[2] as Number).toDouble()) },
        )
    }

    @Test
    fun `a JSON array of strings or of numbers unnests into one row a value`() = runBlocking<Unit> {
        // the values come back in a column of the element type: the region's for strings, the id's for numbers
        suspend fun unnest(json: String, elementType: PrimitiveType, column: Column) = transaction(Sales.db, "Unnest") {
            // The JSON text is cast to an array of the element type, no extra columns are
            // selected, and the values go into the given column.
            PostgreSQLFunctionProvider.unnestArrayLiteralQuery(Cast(stringLiteral(json), ArrayType(elementType)), elementType, emptyList(), listOf(column))
                .asList(this).map { it[0] }
        }
        assertEquals(listOf("a", "b"), unnest("""["a", "b"]""", PrimitiveType.String, Sales.region))
        // Numbers are compared as longs, whichever numeric type comes back.
        assertEquals(listOf(1L, 2L), unnest("[1, 2]", PrimitiveType.Integer, Sales.id).map { (it as Number).toLong() })
    }
}
