/*
 * Checks functions that users define with a text body, through FunctionTable.getOrCreateFunction.
 * Every function built by body has the same arguments: amount (Float) and times (Integer). The
 * tests then check how the stored function is registered and called like a built-in, and which
 * bodies or names are refused.
 */
package ai.garrovio.expressions

import ai.garrovio.expressions.functions.FunctionArgument
import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.functions.user.UserFunctionDeclaration
import ai.garrovio.expressions.functions.user.UserFunctionSignature
import ai.garrovio.expressions.functions.user.UserFunctionWithBody
import ai.garrovio.expressions.language.main.FunctionInvocation
import ai.garrovio.expressions.language.main.ReferenceName
import ai.garrovio.expressions.resolve.ResolveContext
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class UserFunctionTest {
    private fun body(name: String, text: String) = UserFunctionWithBody(
        UserFunctionSignature(
            name,
            listOf(
                FunctionArgument("amount", setOf(PrimitiveType.Float)),
                FunctionArgument("times", setOf(PrimitiveType.Integer)),
            )
        ),
        text,
    )

    @Test
    fun `a user function's body is parsed against its arguments and the function is called like a built-in`() {
        val table = FunctionTable()
        val stored = body("Scaled", "Round(amount * times, 2)")
        val function = table.getOrCreateFunction(stored)

        assertEquals(PrimitiveType.Float, function.body.type)
        // The expected value reuses the body's own arguments, so this only checks that the root is
        // a call named Round.
        assertEquals(FunctionInvocation(ReferenceName("Round"), function.body.expression.let { (it as FunctionInvocation).argumentExpressions }), function.body.expression)
        // Registering the same stored body twice returns the very same function object rather than
        // building a new one.
        assertSame(function, table.getOrCreateFunction(stored))
        assertTrue(table.functions["Scaled"] is UserFunctionDeclaration)
        assertEquals(listOf(stored), table.userDefinedFunctions)
        // The stored body survives a JSON round trip unchanged.
        assertEquals(stored, Json.decodeFromString(UserFunctionWithBody.serializer(), Json.encodeToString(UserFunctionWithBody.serializer(), stored)))

        val context = ResolveContext(listOf(CompiledField("Price", PrimitiveType.Float)), table)
        // Calls resolve without regard to case, so scaled finds Scaled. The argument types come
        // from the signature.
        val call = context.compileExpression("scaled(Price, 3) > 10")
        assertEquals(emptyList(), call.errors)
        assertEquals(listOf("Argument 'times' of 'Scaled' must be Integer, not String"), context.compileExpression("Scaled(Price, 'x')").errors)
    }

    @Test
    fun `a body with errors or a built-in's name is refused`() {
        val table = FunctionTable()
        // price is not an argument and this table has no columns, so the body fails to resolve.
        assertFailsWith<IllegalArgumentException> { table.getOrCreateFunction(body("Broken", "amount + price")) }
        // A name that matches a built-in in any case is refused.
        assertFailsWith<IllegalArgumentException> { table.getOrCreateFunction(body("ROUND", "amount")) }
        // Both refused registrations leave nothing behind in the table.
        assertEquals(emptyList(), table.userDefinedFunctions)
    }
}
