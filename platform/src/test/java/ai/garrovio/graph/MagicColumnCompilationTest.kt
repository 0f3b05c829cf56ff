/*
 * Compiles an editable source with City and Country, together with a MagicColumnNode whose prompt
 * names columns in braces. It checks the node's provided fields, its input columns and its unnest
 * JSON paths. It also checks the resolve context of the prompt, and that errors are reported on
 * the magic node only.
 */
package ai.garrovio.graph

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.expressions.parser.domain.columns.ExpressionWithColumnsResolveContext
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.graph.nodes.EditableSourceNode
import ai.garrovio.graph.nodes.MagicColumnNode
import ai.garrovio.graph.nodes.MagicColumnNodeIntrospection
import ai.garrovio.graph.nodes.PromptExpression
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.ObjectType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.graph.settings.flow.FlowSettingsImpl
import ai.garrovio.types.identifiers.NodeId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class MagicColumnCompilationTest {
    private val cities = EditableSourceNode(
        NodeId("cities"),
        fields = listOf(FieldDeclaration("City", PrimitiveType.String), FieldDeclaration("Country", PrimitiveType.String)),
    )

    /**
     * Builds node "ai", which writes its answer to "Facts" as targetType. Tests change only the
     * prompt, the input and the type.
     */
    private fun magic(prompt: String, input: String = "cities", targetType: FieldType = PrimitiveType.String) = MagicColumnNode(
        NodeId("ai"), inputNode = NodeAlias(NodeId(input)), prompt = PromptExpression(prompt), outputColumnName = "Facts", targetType = targetType,
    )

    private fun compile(vararg nodes: ai.garrovio.core.graph.node.Node): CompiledGraph =
        GraphManager().compile(FlowSettingsImpl(), null, null, GraphDeclaration.of(nodes.toList()))

    private fun CompiledGraph.errorsOf(id: String) = highlighters.byNode(NodeId(id)).map { it.property to it.message }

    @Test
    fun `the answer is a new column, or the fields of an object answer after the answer itself`() {
        val plain = compile(cities, magic("Population of {City} in {Country}")).nodeById(NodeId("ai"))
        assertIs<DeclaredMagicColumnNode>(plain)
        assertEquals(listOf("City", "Country", "Facts"), plain.providedFields.map { it.name })
        assertEquals(listOf("City", "Country"), plain.inputColumns())
        // A string answer is used raw. Both columns named in the prompt become input columns.
        assertEquals(true, plain.useRawResult())

        val answer = ObjectType(listOf(CompiledField("population", PrimitiveType.Integer), CompiledField("capital city", PrimitiveType.Boolean)))
        // The prompt writes {city} in lowercase, and it still resolves to City, as the input
        // columns and the empty error list show.
        val compiled = compile(cities, magic("Facts about {city}", targetType = answer))
        val unnested = compiled.nodeById(NodeId("ai")) as DeclaredMagicColumnNode
        // An object answer keeps Facts and then adds one column per object field, in the object's
        // order.
        assertEquals(
            listOf("City" to PrimitiveType.String, "Country" to PrimitiveType.String, "Facts" to answer,
                "population" to PrimitiveType.Integer, "capital city" to PrimitiveType.Boolean),
            unnested.providedFields.map { it.name to it.type },
        )
        // A plain field name becomes a dot path. A name containing a space becomes a quoted
        // bracket path.
        assertEquals(listOf("$.population", "$['capital city']"), unnested.unnestFields.map { it.jsonPath.expression })
        assertEquals(listOf("City"), unnested.inputColumns())
        // magic("") is used only to build the prompt's property path, and the compiled graph
        // resolves that path to a column-aware expression context.
        assertIs<ExpressionWithColumnsResolveContext>(compiled.getResolveContext(magic("").propertyPath(MagicColumnNodeIntrospection.prompt.identity)))
        assertEquals(emptyList(), compiled.highlighters.errorMessages)
    }

    @Test
    fun `a missing input or an unknown column of the prompt is reported on the node alone`() {
        val missingInput = compile(cities, magic("Population of {City}", input = "gone"))
        // A missing input gives a node-level error with no property. The prompt's column is also
        // unknown, and the node then provides only its output column.
        assertEquals(listOf(null to "Input node gone is missing", "prompt" to "Unknown column 'City'"), missingInput.errorsOf("ai"))
        assertEquals(listOf("Facts"), missingInput.nodeById(NodeId("ai")).providedFields.map { it.name })

        val unknownColumn = compile(cities, magic("Population of {Town}"))
        // The unknown column is reported on the prompt, and the source stays free of errors.
        assertEquals(listOf("prompt" to "Unknown column 'Town'"), unknownColumn.errorsOf("ai"))
        assertEquals(emptyList(), unknownColumn.errorsOf("cities"))
    }
}
