package ai.garrovio.expressions

import ai.garrovio.expressions.functions.FunctionTable
import ai.garrovio.expressions.functions.builtInFunctions
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The built-in functions are exactly those the database modules register implementations for
 * (`registerFunctionImpl(XFunction, ...)` in 007_common's and 008_postgresql's Kodein files),
 * which `FunctionImplTable` checks when the server starts.
 */
class FunctionCatalogueTest {
    private val registrations = listOf(
        "../007_common/src/main/java/ai/garrovio/backend/db/common/functions",
        "../008_postgresql/src/main/java/ai/garrovio/backend/db/postgresql/functions",
    )

    @Test
    fun `the catalogue's functions are the registered implementations`() {
        val registered = registrations.map(::File)
            .flatMap { dir -> dir.walk().filter { it.isFile && it.name.startsWith("Kodein") }.toList() }
            .also { check(it.size >= 6) { "Kodein files not found from ${File(".").absolutePath}" } }
            .flatMap { file -> Regex("""registerFunctionImpl\(\s*(?:registry,\s*)?(\w+Function)\b""").findAll(file.readText()).map { it.groupValues[1] } }
            .toSortedSet()
        val declared = builtInFunctions.map { it::class.simpleName!! }.toSortedSet()

        assertEquals(emptySet(), registered - declared, "implemented but not declared")
        assertEquals(emptySet(), declared - registered, "declared but not implemented")
        assertEquals(builtInFunctions.size, FunctionTable().all().size)
        builtInFunctions.forEach { assertEquals(it::class.simpleName, it.name + "Function") }
    }
}
