package ai.garrovio.backend.db.postgresql

import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.functions.builtInFunctions
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The functions of the expression language are exactly those the PostgreSQL dialect implements: the
 * [ai.garrovio.backend.db.common.functions.FunctionImplTable] built from the Kodein registrations of 007_common and
 * 008_postgresql, as the application's DI builds it.
 */
class FunctionCatalogueTest {
    @Test
    fun `each declared function has one implementation and each implementation a declaration`() {
        // The implementations are keyed by function name.
        val implemented = LocalPostgres.compiler.functionImpls.functions.keys
        val declared = FunctionTable().all().map { it.name }

        // The names are compared as sets below, where duplicates vanish. This count catches two
        // built-ins that share a name.
        assertEquals(builtInFunctions.size, declared.size, "built-in functions with the same name")
        // Each difference is empty or lists the names that break the rule.
        assertEquals(emptySet(), implemented - declared.toSet(), "implemented but not declared")
        assertEquals(emptySet(), declared.toSet() - implemented, "declared but not implemented")
    }
}
