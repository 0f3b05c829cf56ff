/*
 * Checks how expression text is compiled against one fixed ResolveContext, holding five columns,
 * one target column and one flow parameter. Each test calls compileExpression and then looks at
 * the result's type, the shape of its tree or its error messages. typeOf fails the test on any
 * error, while errorsOf hands the errors back unchecked. So the first test and the last one differ
 * only in which of the two helpers they use.
 */
package ai.garrovio.expressions

import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.graph.values.PrimitiveValue
import ai.garrovio.expressions.language.main.BinaryOperation
import ai.garrovio.expressions.language.main.Enum
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.IntConst
import ai.garrovio.expressions.language.main.QualifiedReferenceName
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.language.main.StringConst
import ai.garrovio.expressions.parser.ExpressionParseException
import ai.garrovio.expressions.parser.ExpressionParser
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.types.graph.expression.ArrayType
import ai.garrovio.types.graph.expression.EnumType
import ai.garrovio.types.graph.expression.ExpressionType
import ai.garrovio.types.graph.expression.NoType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.Eq
import ai.garrovio.types.graph.expression.language.Plus
import ai.garrovio.types.graph.expression.language.Times
import ai.garrovio.types.graph.field.CompiledField
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ExpressionResolveTest {
    /**
     * The cases below rely on these exact types. Quantity is Integer and Price is Float, which
     * makes If(Quantity > 1, Quantity, Price) come out as Float. Address is an object with an
     * Integer zip. The flow parameter rate is typed Float by its PrimitiveValue.
     */
    private val context = ResolveContext(
        columns = listOf(
            CompiledField("Price", PrimitiveType.Float),
            CompiledField("Quantity", PrimitiveType.Integer),
            CompiledField("Unit name", PrimitiveType.String),
            CompiledField("Ordered", PrimitiveType.Date),
            CompiledField("Address", ObjectType(listOf(CompiledField("zip", PrimitiveType.Integer)))),
        ),
        functionTable = FunctionTable(),
        targetColumns = listOf(CompiledField("Total", PrimitiveType.Float)),
        flowParameters = mapOf("rate" to PrimitiveValue(PrimitiveType.Float, 1.5)),
    )

    /**
     * The expression text is passed as the assertion message, so a failure shows which case broke.
     * The !! means a result without errors must still carry an expression. For the empty text that
     * expression has a null type.
     */
    private fun typeOf(text: String): ExpressionType? {
        val resolved = context.compileExpression(text)
        assertEquals(emptyList(), resolved.errors, text)
        return resolved.expression!!.type
    }

    /**
     * Errors come back as strings and are never thrown, even for text that does not parse, as the
     * Round(Price, case shows.
     */
    private fun errorsOf(text: String): List<String> = context.compileExpression(text).errors

    @Test
    fun `each construct parses and gets its type`() {
        assertEquals(PrimitiveType.Integer, typeOf("42"))
        assertEquals(PrimitiveType.Float, typeOf("-1.5e2"))
        assertEquals(PrimitiveType.String, typeOf("'it''s'"))
        assertEquals(PrimitiveType.Boolean, typeOf("TRUE"))
        assertEquals(NoType, typeOf("null"))
        assertEquals(PrimitiveType.Float, typeOf("price"))
        assertEquals(PrimitiveType.String, typeOf("\"Unit name\""))
        assertEquals(PrimitiveType.Integer, typeOf("Address.zip"))
        assertEquals(PrimitiveType.Float, typeOf("flow.rate"))
        assertEquals(PrimitiveType.Float, typeOf("target.Total"))
        assertEquals(EnumType.DatePart, typeOf("DatePart.day"))
        // Arithmetic on two Integers stays Integer, but the next case shows that / gives Float
        // even for Integer / Integer.
        assertEquals(PrimitiveType.Integer, typeOf("Quantity * 2 + 1"))
        assertEquals(PrimitiveType.Float, typeOf("Quantity / 2"))
        assertEquals(PrimitiveType.String, typeOf("\"Unit name\" & Quantity"))
        assertEquals(PrimitiveType.Boolean, typeOf("not Price > 10 and Quantity = 1"))
        assertEquals(PrimitiveType.Integer, typeOf("Abs(Quantity)"))
        assertEquals(PrimitiveType.Date, typeOf("DATE_ADD(Ordered, 3, day)"))
        assertEquals(PrimitiveType.Float, typeOf("If(Quantity > 1, Quantity, Price)"))
        assertEquals(ArrayType.stringArray, typeOf("SplitByString(\"Unit name\", ' ')"))
        assertEquals(null, typeOf(""))
    }

    @Test
    fun `the typed tree has canonical names and the precedence of operators`() {
        // Operators bind in the order *, +, = and then and. The text therefore parses as ((1 + (2
        // * Quantity)) = 7) and (DateDiff(...) = 0). Column and function names are rewritten to
        // their declared spelling, so quantity becomes Quantity and date_diff becomes DateDiff.
        // The bare DAY stays an Enum as written.
        val typed = context.compileExpression("1 + 2 * quantity = 7 and date_diff(Ordered, Ordered, DAY) = 0").expression!!
        val and = typed.expression as BinaryOperation
        assertEquals(And, and.kind)
        val sum = (and.left as BinaryOperation).also { assertEquals(Eq, it.kind) }.left as BinaryOperation
        assertEquals(Plus, sum.kind)
        assertEquals(IntConst(1), sum.left)
        assertEquals(BinaryOperation(IntConst(2), ReferenceName("Quantity"), Times), sum.right)
        val diff = ((and.right as BinaryOperation).left as FunctionInvocation)
        assertEquals("DateDiff", diff.functionName)
        assertEquals(Enum("DAY"), diff.argumentExpressions[2])
        assertEquals(PrimitiveType.Integer, typed.exprTypes[diff])

        // A qualified enum value is stored with its member name upper-cased, so left becomes LEFT.
        // The quoted '0' becomes a plain StringConst.
        val pad = context.compileExpression("Pad('7', '0', 3, PadOption.left)").expression!!.expression as FunctionInvocation
        assertEquals(QualifiedReferenceName(ReferenceName("PadOption"), "LEFT"), pad.argumentExpressions[3])
        assertEquals(StringConst("0"), pad.argumentExpressions[1])
    }

    @Test
    fun `errors name the unknown function, the unknown column and the wrong argument`() {
        assertEquals(listOf("Unknown function 'Foo'"), errorsOf("Foo(Price)"))
        assertEquals(listOf("Unknown column 'Cost'"), errorsOf("Round(Cost, 2)"))
        assertEquals(listOf("Argument 'number' of 'Sqrt' must be Integer or Float, not String"), errorsOf("Sqrt(\"Unit name\")"))
        assertEquals(listOf("Function 'Left' expects at least 2 argument(s), got 1"), errorsOf("Left('abc')"))
        // Only the start of the message is checked here, so the text after it may change without
        // breaking the test.
        assertTrue(errorsOf("Price + 'a'").single().startsWith("'+' needs numbers"))
        assertTrue(errorsOf("Round(Price,").single().startsWith("Expected a value"))
        // Calling the parser directly throws on two values with no operator between them, where
        // compileExpression would return the problem as an error.
        assertFailsWith<ExpressionParseException> { ExpressionParser.parse("Price 2") }
    }
}
