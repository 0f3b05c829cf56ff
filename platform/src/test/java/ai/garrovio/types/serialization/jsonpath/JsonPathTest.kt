package ai.garrovio.types.serialization.jsonpath

import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.types.graph.expression.language.And
import ai.garrovio.types.graph.expression.language.Gt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JsonPathTest {
    private val utils = JsonPathExpressionUtils.default
    private val json = Json.parseToJsonElement(
        """{"store": {"name": "A", "items": [
              {"name": "pen", "price": 2, "tags": ["x"]},
              {"name": "book", "price": 12, "tags": []},
              {"name": "lamp", "price": 30}
           ], "owner": {"first name": "Ann"}}}"""
    )

    private fun eval(path: String): JsonElement? = utils.jsonValue(json, JsonPathParser.parse(path))
    private fun text(path: String): String? = eval(path)?.toString()

    @Test
    fun `paths parse to their tree`() {
        // A bare "$" parses to the empty root, with no access steps.
        assertEquals(MainRoot.empty, JsonPathParser.parse("$"))
        // Each step nests as the next of the one before and the last has null; the bracket-quoted
        // name sets isString, the dotted one doesn't.
        assertEquals(
            MainRoot(Access(OneProperty("store"), Access(OneProperty("items", isString = true), Access(ArrayElement(0), null)))),
            JsonPathParser.parse("$.store['items'][0]")
        )
        // A bare @.tags stands as an operand, tested for presence.
        assertEquals(
            MainRoot(Access(ArrayFiltered(JsonBinaryOperation(And,
                JsonBinaryOperation(Gt, LocalRoot(Access(OneProperty("price"), null)), IntValue(1)),
                LocalRoot(Access(OneProperty("tags"), null)))), null)),
            JsonPathParser.parse("$[?(@.price > 1 && @.tags)]")
        )
        assertEquals(singlePropertyJson("a b"), JsonPathParser.parse("$['a b']"))
        assertFailsWith<JsonPathParseException> { JsonPathParser.parse("$.items[") }
        assertFailsWith<JsonPathParseException> { JsonPathParser.parse("$.items]") }
    }

    @Test
    fun `paths read values out of a document`() {
        assertEquals(json, eval("$"))
        assertEquals("\"A\"", text("$.store.name"))
        assertEquals("\"Ann\"", text("$.store.owner['first name']"))
        // Negative indexes count from the end: of 3 items, -1 is index 2.
        assertEquals("\"lamp\"", text("$.store.items[-1].name"))
        assertEquals("""["pen","book","lamp"]""", text("$.store.items[*].name"))
        assertEquals("""["pen","lamp"]""", text("$.store.items[0,2].name"))
        assertEquals("""["book","lamp"]""", text("$.store.items[1:].name"))
        assertEquals("""["book"]""", text("$.store.items[?(@.price > 10 && @.price < 20)].name"))
        // Book's empty tags array still counts as present, so only lamp, which has no tags key,
        // passes.
        assertEquals("""["lamp"]""", text("$.store.items[?(!@.tags)].name"))
        // Names are found at every depth in document order, so the store's own name comes first;
        // "first name" isn't matched.
        assertEquals("""["A","pen","book","lamp"]""", text("$..name"))
        assertNull(eval("$.store.missing"))
        assertTrue(JsonPathExpressionUtils.constructsArray(JsonPathParser.parse("store.items[*]")))
        assertFalse(JsonPathExpressionUtils.constructsArray(JsonPathParser.parse("store.items[0]")))
    }

    @Test
    fun `a dictionary becomes an array of its entries`() {
        val array = utils.convertObjectToArray("""{"rates": {"EUR": {"v": 1}, "USD": 2}}""", "$.rates", "code")
        // An object entry's fields are merged beside its key; any other value goes under "value".
        assertEquals("""[{"code":"EUR","v":1},{"code":"USD","value":2}]""", array.toString())
    }
}
