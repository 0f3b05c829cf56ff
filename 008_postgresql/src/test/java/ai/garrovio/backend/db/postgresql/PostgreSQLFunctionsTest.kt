/*
 * Runs expressions of the language on a PostgreSQL server through the dialect and checks the
 * values that come back. Each test compiles expression texts with Sales, selects them as the
 * columns of one row (sale 1 unless another sale or all sales is asked), and compares each value,
 * passed through normalized, with the expected one. Because normalized turns every number into a
 * double, expected integers are written as doubles. The last two tests run the same expressions
 * twice, once left to the server and once folded before the query, and the two rows must match.
 */
package ai.garrovio.backend.db.postgresql

import ai.garrovio.backend.db.common.sqlBuilder.AndOp
import ai.garrovio.backend.db.common.sqlBuilder.BooleanColumnType
import ai.garrovio.backend.db.common.sqlBuilder.Cast
import ai.garrovio.backend.db.common.sqlBuilder.EqOp
import ai.garrovio.backend.db.common.sqlBuilder.Literal
import ai.garrovio.backend.db.common.sqlBuilder.LongColumnType
import ai.garrovio.backend.db.common.sqlBuilder.NotOp
import ai.garrovio.backend.db.common.sqlBuilder.Optimizer
import ai.garrovio.backend.db.common.sqlBuilder.OrOp
import ai.garrovio.backend.db.common.sqlBuilder.falseBooleanLiteral
import ai.garrovio.backend.db.common.sqlBuilder.longLiteral
import ai.garrovio.backend.db.common.sqlBuilder.trueBooleanLiteral
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.postgresql.util.PGobject

/**
 * A sample of each family of functions of the expression language, compiled by the PostgreSQL dialect and run on
 * the server, on the sales of [Sales]: sale 1 is (north, 10.5, 2024-01-15, Ann), sale 2 (south, 20.0, 2024-02-29, Bob).
 */
class PostgreSQLFunctionsTest {
    /** Numbers as doubles, dates as dates, JSON as its text. */
    private fun normalized(value: Any?): Any? = when (value) {
        is BigDecimal, is Long, is Int, is Short, is Float -> (value as Number).toDouble()
        is java.sql.Date -> value.toLocalDate()
        is PGobject -> value.value
        else -> value
    }

    /** Each expression's value on sale [saleId] (all sales when null: aggregations). */
    private fun assertValues(vararg cases: Pair<String, Any?>, saleId: Long? = 1) {
        // single() fails unless exactly one row comes back, so with saleId null every case must be
        // an aggregation.
        val row = Sales.select(cases.map { Sales.compile(it.first) }, saleId?.let { EqOp(Sales.id, longLiteral(it)) }).single()
        // Pairing each value with its text makes a failure name the expression whose value
        // differs.
        assertEquals(cases.map { it.first to it.second }, cases.mapIndexed { i, case -> case.first to normalized(row[i]) })
    }

    @Test
    fun `string functions`() = assertValues(
        "Left(Region, Id + 1)" to "no",
        "Pad(Region, '*', Id + 6)" to "**north",
        "Repeat(Region, Id + 1)" to "northnorth",
        "ReplaceRegexp(Region, 'O', '0', false)" to "n0rth",
        "SplitByRegexp('a1b22c', '[0-9]+')" to """["a", "b", "c"]""",
        "Contains(Region, 'OR', false)" to true,
        "Matches(Region, 'N.*H', false)" to true,
        "Proper(Region & ' pole')" to "North Pole",
    )

    /**
     * On sale 1 (Amount 10.5): Round(10.5 / 4, 2) rounds 2.625 to 2.63, Log10(1050 - 50) is 3,
     * Power(2, 10) is 1024 and Module(7, 4) is 3.
     */
    @Test
    fun `math functions`() = assertValues(
        "Round(Amount / 4, 2)" to 2.63,
        "Log10(Amount * 100 - 50)" to 3.0,
        "Quotient(Amount, 4)" to 2.0,
        "Module(Id + 6, 4)" to 3.0,
        "Power(Amount - 8.5, 10)" to 1024.0,
        "Sign(4.5 - Amount)" to -1.0,
    )

    /**
     * With no filter, each aggregate runs over every row of Sales.
     */
    @Test
    fun `aggregation functions`() = assertValues(
        "Sum(Amount)" to 43.0,
        "CountIf(Amount, Amount > 5)" to 3.0,
        "Median(Amount)" to 7.0,
        "Mode(Year(Sold))" to 2024.0,
        "CountUnique(Region)" to 3.0,
        "StdDev(Id)" to 1.5811388300841898,
        "Max(Ceiling(Amount))" to 20.0,
        saleId = null,
    )

    /**
     * On sale 2 (sold 2024-02-29): a year later falls on 2025-02-28 because 2025 has no February
     * 29, and three days later is 2024-03-03, a Sunday, which this numbering gives as 7.
     */
    @Test
    fun `date and time functions`() = assertValues(
        "DateAdd(Sold, 1, MONTH)" to LocalDate.of(2024, 3, 29),
        "DateAdd(Sold, 1, YEAR)" to LocalDate.of(2025, 2, 28),
        "DayOfWeek(DateAdd(Sold, 3, DAY))" to 7.0,
        "MonthName(Sold)" to "February",
        "Format(Sold, DateFormat.'dd.MM.yyyy')" to "29.02.2024",
        "DateDiff(Sold, DateAdd(Sold, 40, DAY), DAY)" to 40.0,
        saleId = 2,
    )

    @Test
    fun `conversion functions`() = assertValues(
        "ToInteger('42')" to 42.0,
        "ToDecimal('2.5')" to 2.5,
        "ToBoolean('true')" to true,
        "ToDate('2024-01-15')" to LocalDate.of(2024, 1, 15),
        "ToString(Amount)" to "10.5",
        "ToArray('[1, 2]')" to "[1, 2]",
    )

    /**
     * Info is a JSON column read by path; 32 means the customer's age on sale 1 is 31.
     */
    @Test
    fun `primitive functions and JSON paths`() = assertValues(
        "If(Amount > 5, 'big', 'small')" to "big",
        "Coalesce(null, Region)" to "north",
        "IsMissing(Region)" to false,
        "IsNull(Info)" to false,
        "Info.customer.name" to "Ann",
        "Info.customer.age + 1" to 32.0,
    )

    @Test
    fun `constant arguments are computed before the query as the server computes them`() {
        // Module(-7, 3) must give -1, with the dividend's sign, and Length('héllo') must count 5
        // characters.
        val constants = listOf(
            "Power(2, 10)", "Sqrt(2)", "Sign(-2.5)", "Module(-7, 3)", "0.1 + 0.2", "7 / 2",
            "Upper(Reverse('abc'))", "Length('héllo')", "Repeat('ab', 3)",
        )
        val computed = constants.map { Sales.compile(it) }
        // Each constant must already be a Literal, or a Cast of one, after compiling; otherwise
        // the comparison below would only compare the server with itself.
        computed.zip(constants).forEach { (expression, text) ->
            assertTrue(expression is Literal || expression is Cast && expression.expr.expression is Literal, "$text: $expression")
        }
        // optimize = false keeps the calls in the query, so these values are computed by the
        // server.
        val byServer = Sales.select(constants.map { Sales.compile(it, optimize = false) }, EqOp(Sales.id, longLiteral(1))).single()
        val byDialect = Sales.select(computed, EqOp(Sales.id, longLiteral(1))).single()
        assertEquals(constants.zip(byServer.values().map(::normalized)), constants.zip(byDialect.values().map(::normalized)))
        // Folding 1.0 / 3.0 must keep as many digits of the quotient as the server does.
        assertEquals(Sales.valueOf("1.0 / 3.0", optimize = false), Sales.valueOf("1.0 / 3.0"))
    }

    @Test
    fun `a null in a boolean constant is folded as the server computes it`() {
        // Null literals carrying a boolean and a long column type stand for an unknown value of
        // each type.
        val unknown = Literal(null, BooleanColumnType(true))
        val noNumber = Literal(null, LongColumnType(true))
        val cases = listOf(
            AndOp(listOf(unknown, falseBooleanLiteral)), OrOp(listOf(unknown, trueBooleanLiteral)),
            AndOp(listOf(unknown, trueBooleanLiteral)), EqOp(noNumber, noNumber), NotOp(unknown),
        )
        val byServer = Sales.select(cases, EqOp(Sales.id, longLiteral(1))).single()
        val byDialect = Sales.select(cases.map { Optimizer.optimize(PostgreSQLConstantCalculator, it) }, EqOp(Sales.id, longLiteral(1))).single()
        // unknown AND false is false, unknown OR true is true; unknown AND true, NULL = NULL and
        // NOT unknown are all null.
        assertEquals(listOf(false, true, null, null, null), byServer.values())
        assertEquals(byServer.values(), byDialect.values())
    }
}
