/*
 * Checks the exact SQL text the builder writes for the test database, whose identifiers are quoted
 * with double quotes. The cases cover a join with a filter, grouping, sorting and a limit, table
 * aliases, inline literals with escaping, and parameters that become placeholders unless written
 * unprepared.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.OrderWithoutNull
import ai.garrovio.core.graph.introspection.kind.enums.JoinKind
import ai.garrovio.core.graph.introspection.kind.enums.SortKind
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class QuerySqlTest {
    private val db = testDatabase()

    private val users = Table(DBUnitPath("users", "shop", null, TableType.TABLE))
    private val userId = users.registerColumn("ID", "id", LongColumnType())
    private val userName = users.registerColumn("NAME", "name", TextColumnType())
    private val orders = Table(DBUnitPath("orders", "shop", null, TableType.TABLE))
    private val orderUser = orders.registerColumn("USER_ID", "user id", LongColumnType())
    private val orderAmount = orders.registerColumn("AMOUNT", "amount", FloatColumnType(true))

    @Test
    fun `a join with a where clause, group by and order by`() {
        // In the expected SQL the FROM clause names tables with their schema, while columns are
        // qualified by table name alone, and each AND operand is wrapped in parentheses.
        val query = users.join(orders, JoinKind.LEFT, arrayOf(userId to orderUser))
            .slice(userName, Sum(orderAmount))
            .select(with(ExpressionBuilder) { (orderAmount greater doubleLiteral(10.0)) and orderUser.isNotNull() })
            .groupBy(userName)
            .orderBy(OrderWithoutNull(userName, SortKind.DESC))
            .limit(5)

        assertEquals(
            "SELECT \"users\".\"NAME\", SUM(\"orders\".\"AMOUNT\") " +
                "FROM \"shop\".\"users\" LEFT JOIN \"shop\".\"orders\" ON \"users\".\"ID\" = \"orders\".\"USER_ID\" " +
                "WHERE (\"orders\".\"AMOUNT\" > 10.0) AND (\"orders\".\"USER_ID\" IS NOT NULL) " +
                "GROUP BY \"users\".\"NAME\" ORDER BY \"users\".\"NAME\" DESC LIMIT 5",
            query.prepareSQL(db),
        )
    }

    @Test
    fun `an alias renames the table and its columns`() {
        // Columns taken through the alias are qualified with main, while FROM keeps the
        // schema-qualified table followed by the alias.
        val main = users.alias("main")
        val query = main.slice(main[userName]).select(EqOp(main[userId], longLiteral(1)))

        assertEquals("SELECT \"main\".\"NAME\" FROM \"shop\".\"users\" \"main\" WHERE \"main\".\"ID\" = 1", query.prepareSQL(db))
    }

    @Test
    fun `literals are written inline and escaped, parameters become placeholders`() {
        // A quote inside a string literal is written doubled.
        assertEquals("'it''s'", stringLiteral("it's").toString(db))
        assertEquals("TRUE", trueBooleanLiteral.toString(db))
        assertEquals("NULL", Literal(null, textColumnType).toString(db))
        assertEquals("CASE WHEN \"users\".\"ID\" = 2 THEN 'two' ELSE NULL END",
            CaseWhenElse(listOf(EqOp(userId, longLiteral(2)) to stringLiteral("two")), Literal(null, textColumnType)).toString(db))

        // With no slice, every registered column is selected, in the order the columns were
        // registered.
        val query = users.select(EqOp(userName, stringParam("Ann")))
        assertEquals("SELECT \"users\".\"ID\", \"users\".\"NAME\" FROM \"shop\".\"users\" WHERE \"users\".\"NAME\" = ?", query.prepareSQL(db))
        // There is one execution, and its only argument carries the parameter's value.
        assertEquals(listOf("Ann"), query.arguments(db).single().map { it.value })
        // With prepared = false the same query writes the argument inline, quoted like a string
        // literal.
        assertEquals(
            "SELECT \"users\".\"ID\", \"users\".\"NAME\" FROM \"shop\".\"users\" WHERE \"users\".\"NAME\" = 'Ann'",
            query.prepareSQL(db, prepared = false),
        )
    }

    @Test
    fun `numbering rows from an offset writes the expression alone`() {
        val query = users.slice(userName, systemRowNumberFunctionWithOffset(5)).selectAll()

        // The offset is added outside the window function.
        assertEquals("SELECT \"users\".\"NAME\", ROW_NUMBER() OVER (ORDER BY 1) + 5 FROM \"shop\".\"users\"", query.prepareSQL(db))
    }
}
