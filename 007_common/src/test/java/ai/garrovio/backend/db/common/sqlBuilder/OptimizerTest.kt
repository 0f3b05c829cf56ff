/*
 * Checks the Optimizer's rewrite rules one family at a time on expressions over a single table.
 * The families are boolean simplification, folding of constant comparisons and null tests,
 * conditionals and coalesce, case conversions, pushing a function into CASE branches, and constant
 * propagation. Each test calls one rule directly rather than the whole optimizer and compares the
 * resulting trees by structure.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.complexSqlConstructions.Null
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class OptimizerTest {
    private val table = Table(DBUnitPath("t", null, null, TableType.TABLE))
    /**
     * The true argument marks a nullable column and false a non-nullable one, as the null tests
     * below show: IS NULL folds to FALSE only for b, while for a it stays.
     */
    private val a = table.registerColumn("A", "a", LongColumnType(true))
    private val b = table.registerColumn("B", "b", LongColumnType(false))
    private val flag = table.registerColumn("F", "f", BooleanColumnType(false))

    /**
     * Compares with equalTo rather than by reference, since each rule builds new nodes instead of
     * returning the ones it was given.
     */
    private fun assertSame(expected: Expression, actual: Expression) =
        assertTrue(expected.equalTo(actual), "expected $expected, got $actual")

    @Test
    fun `boolean rules drop neutral operands and push negations inward`() {
        assertSame(flag, Optimizer.optimizeBoolean(AndOp(listOf(trueBooleanLiteral, flag))))
        assertSame(falseBooleanLiteral, Optimizer.optimizeBoolean(AndOp(listOf(flag, falseBooleanLiteral))))
        // Both operands come from the non-nullable flag, so one of them is TRUE on every row and
        // the disjunction is always TRUE.
        assertSame(trueBooleanLiteral, Optimizer.optimizeBoolean(OrOp(listOf(flag, NotOp(flag)))))
        assertSame(flag, Optimizer.optimizeBoolean(NotOp(NotOp(flag))))
        assertSame(NeqOp(a, b), Optimizer.optimizeBoolean(NotOp(EqOp(a, b))))
        // A negated comparison flips its operator: NOT (a < b) becomes a >= b, not a > b.
        assertSame(GreaterEqOp(a, b), Optimizer.optimizeBoolean(NotOp(LessOp(a, b))))
        assertSame(OrOp(listOf(NotOp(flag), NotOp(IsNullOp(a)))), Optimizer.optimizeBoolean(NotOp(AndOp(listOf(flag, IsNullOp(a))))))
        assertSame(IsNotNullOp(a), Optimizer.optimizeBoolean(NotOp(IsNullOp(a))))
    }

    @Test
    fun `comparisons and null tests of constants are computed`() {
        assertSame(trueBooleanLiteral, Optimizer.optimizeComparison(EqOp(longLiteral(3), longLiteral(3))))
        assertSame(falseBooleanLiteral, Optimizer.optimizeComparison(NeqOp(stringLiteral("x"), stringLiteral("x"))))
        assertSame(trueBooleanLiteral, Optimizer.optimizeIsNull(IsNullOp(Literal(null, textColumnType))))
        assertSame(falseBooleanLiteral, Optimizer.optimizeIsNull(IsNullOp(b)))
        assertSame(IsNullOp(a), Optimizer.optimizeIsNull(IsNullOp(a)))
        assertSame(booleanLiteral(false), Optimizer.optimizeIn(InListOrNotInListOp(a, emptyList())))
    }

    @Test
    fun `conditionals, coalesce and case conversions are simplified`() {
        // The FALSE branch is dropped and the TRUE branch is taken, so 2 comes out and the ELSE
        // value 3 is never reached.
        val case = CaseWhenElse(listOf(falseBooleanLiteral to longLiteral(1), trueBooleanLiteral to longLiteral(2)), longLiteral(3))
        assertSame(longLiteral(2), Optimizer.optimizeConditionals(case))
        assertSame(b, Optimizer.optimizeCoalesce(Coalesce(Literal(null, textColumnType), b)))
        assertSame(UpperCase(a), Optimizer.optimizeCaseConversionExpressions(UpperCase(LowerCase(a))))
        assertSame(
            CaseWhenElse(listOf(flag to CustomFunction("ABS", a)), CustomFunction("ABS", b)),
            Optimizer.pushFoldableIntoBranches(CustomFunction("ABS", CaseWhenElse(listOf(flag to a), b))),
        )
    }

    @Test
    fun `a column known equal to a constant is replaced by it in the other conjuncts`() {
        // From a = 5 the other conjunct becomes 5 > b, while the equality itself is kept so the
        // filter still restricts a.
        val propagated = Optimizer.constantPropagation(AndOp(listOf(EqOp(a, longLiteral(5)), GreaterOp(a, b))))
        assertSame(AndOp(listOf(EqOp(a, longLiteral(5)), GreaterOp(longLiteral(5), b))), propagated)

        // Inside the branch guarded by a IS NULL, a is replaced by a null literal of a's nullable
        // type; the ELSE a is left alone because no such guard holds there.
        val whenNull = Optimizer.constantPropagation(CaseWhenElse(listOf(IsNullOp(a) to Coalesce(a, b)), a))
        assertSame(CaseWhenElse(listOf(IsNullOp(a) to Coalesce(Literal(null, a.columnType.nullable()), b)), a), whenNull)
        assertSame(Null, Optimizer.optimizeConditionals(CaseWhenElse(listOf(falseBooleanLiteral to a), Null)))
    }
}
