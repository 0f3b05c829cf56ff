/*
 * Compiles a two-node graph, an editable source with an Email column feeding an enrichment node
 * that references the registered provider query, then runs that node's rows through
 * EnrichmentRowProcessor against a LocalHttpServer. The test checks the recorded requests, the
 * status of each row and the values the node's unnest paths read from the answer. The provider is
 * registered in EnrichmentProviderStore before each compile. The key fetcher resolves only id 7,
 * so the second test uses id 99 to exercise the unknown-key path and compiles without making any
 * call.
 */
package ai.garrovio.external.calls

import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.NodeAlias
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.enrichment.EnrichmentServiceImpl
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.enrichment.domain.provider.EnrichmentApiKeyPlacement
import ai.garrovio.enrichment.domain.provider.EnrichmentJsonPathExpression
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.EnrichmentResponseStatus
import ai.garrovio.enrichment.domain.provider.parameter.EnrichmentProviderQueryFilter
import ai.garrovio.enrichment.domain.provider.query.EnrichmentOutputProperty
import ai.garrovio.enrichment.domain.provider.query.EnrichmentProviderQuery
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderStore
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.expressions.parser.domain.json.JsonPathExpressionUtils
import ai.garrovio.external.calls.processors.row.EnrichmentRowProcessor
import ai.garrovio.external.calls.processors.row.types.EnrichmentRowProcessorConfig
import ai.garrovio.external.calls.request.processor.ApiCallQueryParametersProcessor
import ai.garrovio.external.calls.request.processor.EnrichmentApiParametersBundleImpl
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.nodes.EditableSourceNode
import ai.garrovio.graph.nodes.EnrichmentNode
import ai.garrovio.graph.nodes.EnrichmentProviderReference
import ai.garrovio.graph.nodes.EnrichmentQueryParameterDeclaration
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettingsImpl
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.EnrichmentProviderQueryId
import ai.garrovio.types.identifiers.NodeId
import ai.garrovio.types.serialization.jsonpath.MainRoot
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlin.test.Test
import kotlin.test.assertEquals

/** An enrichment node compiled from its provider's query, its rows sent to a stand-in of the provider, its answers read into its columns. */
class EnrichmentCallsTest {
    /**
     * The same id is used by the key, by the provider and by the node's provider reference, so all
     * three have to agree.
     */
    private val providerId = EnrichmentProviderId("verifier-test")
    /**
     * Id 7 is the only id the fetcher below returns a key for, and the first test's graph uses
     * this id.
     */
    private val key = EnrichmentApiKey(EnrichmentApiKeyId(7), "mine", "SECRET", providerId)

    /**
     * Returns the key only when the ids match, and every other lookup returns null or false, so an
     * unknown key id has nothing to fall back to.
     */
    private val keys = object : EnrichmentApiKeysFetcher {
        override fun getApiKeyByKeyId(keyId: EnrichmentApiKeyId) = key.takeIf { it.id == keyId }
        override fun getDefaultApiKeyByProviderId(providerId: EnrichmentProviderId) = null
        override suspend fun getPaidApiKeyByProviderId(providerId: EnrichmentProviderId) = null
        override fun isPaid(id: Int) = false
    }

    /**
     * The key is placed in the query as api_key with no prefix, and baseUrl gains /v2. The
     * recorded requests therefore read /v2/verify/<email>?mode=full&api_key=<key>. The email fills
     * the {email} path segment, mode is sent with its static value, and Status and Score are read
     * under $.data, with Score typed from the "Integer" string.
     */
    private fun provider(baseUrl: String) = EnrichmentProvider(
        id = providerId,
        name = "Verifier",
        baseUrl = "$baseUrl/v2",
        apiKeyPlacement = EnrichmentApiKeyPlacement(inHeader = false, name = "api_key", prefix = ""),
        queries = listOf(
            EnrichmentProviderQuery(
                id = EnrichmentProviderQueryId("verify"),
                path = "/verify/{email}",
                queryParameters = listOf(
                    EnrichmentProviderQueryFilter("email", required = true),
                    EnrichmentProviderQueryFilter("mode", isValueStatic = true, staticValue = "full"),
                ),
                outputPropertiesEntryPath = EnrichmentJsonPathExpression("$.data"),
                outputProperties = listOf(
                    EnrichmentOutputProperty("Status", "$.status"),
                    EnrichmentOutputProperty("Score", "$.score", "Integer"),
                ),
            ),
        ),
    )

    /**
     * The apiKey argument lets a test choose between the known key and an unknown one. The node
     * binds the provider's email parameter to the source's Email column and writes each row's call
     * result into "Call status".
     */
    private fun graph(apiKey: EnrichmentApiKeyId) = GraphDeclaration.of(
        listOf(
            EditableSourceNode(NodeId("people"), fields = listOf(FieldDeclaration("Email", PrimitiveType.String))),
            EnrichmentNode(
                NodeId("verify"),
                inputNode = NodeAlias(NodeId("people")),
                enrichmentProvider = EnrichmentProviderReference(providerId, EnrichmentProviderQueryId("verify")),
                apiKey = EnrichmentApiKeyDescriptor(apiKey, "mine"),
                queryParameters = listOf(EnrichmentQueryParameterDeclaration("email", column = "Email")),
                statusColumnName = "Call status",
            ),
        ),
    )

    @Test
    fun `rows are sent as the query's requests and the answers read into the query's columns`() = runBlocking<Unit> {
        // The handler gets the decoded path, so the last segment is the plain email even though
        // the recorded path is percent-encoded. The one email that answers 404 gets an error body,
        // and every other email gets 200 with a score equal to the email's length.
        LocalHttpServer { path, _, _ ->
            val email = path.substringAfterLast('/')
            if (email == "nobody@x.com") 404 to """{"errors":[]}"""
            else 200 to """{"data":{"status":"valid","score":${email.length}}}"""
        }.use { server ->
            EnrichmentProviderStore.registerEnrichmentProvider(provider(server.url))
            val compiler = EnrichmentCompiler(keys)
            // The compiler is given the key fetcher, so compiling resolves the node's key through
            // it.
            val compiled = GraphManager().compile(FlowSettingsImpl(), null, compiler, graph(key.id))
            val node = compiled.nodeById(NodeId("verify")) as DeclaredEnrichmentNode
            assertEquals(emptyList(), compiled.highlighters.errorMessages)
            // The fields come in this order: the input column, the status column, then the output
            // properties in declared order. Score has the Integer type taken from its property.
            assertEquals(
                listOf("Email" to PrimitiveType.String, "Call status" to PrimitiveType.String, "Status" to PrimitiveType.String, "Score" to PrimitiveType.Integer),
                node.providedFields.map { it.name to it.type },
            )
            // Only Email is an input column, because it is the only column a parameter is bound
            // to.
            assertEquals(listOf("Email"), node.inputColumns())

            // The processor is built from the parts of the compiled node. The row parameters come
            // from the input fields, and the manual parameters are filled once by
            // staticParameters.
            val processor = EnrichmentRowProcessor(
                EnrichmentRowProcessorConfig(node.enrichmentProviderQuery, node.queryParameters, node.outputField.type, node.apiKey, node.externalAPIInfo),
                node.inputFields,
                staticParameters(node),
                EnrichmentServiceImpl(HttpClient(CIO), keys, EnrichmentProviderUtils),
            )
            // Each row yields exactly one dictionary entry, because single() throws otherwise.
            val entries = listOf("ann@x.com", "nobody@x.com", "").mapIndexed { index, email ->
                processor.processRow(index, listOf(email), 3).dictionaryEntries.single()
            }
            // Only two requests are recorded, because the row with the empty email makes no call.
            // In the path, '@' is encoded as %40.
            assertEquals(listOf("GET /v2/verify/ann%40x.com?mode=full&api_key=SECRET", "GET /v2/verify/nobody%40x.com?mode=full&api_key=SECRET"), server.requests)
            // A 200 answer maps to Success and a 404 to NotFound. The empty input is reported as
            // EmptyInput without any request being sent.
            assertEquals(
                listOf(EnrichmentResponseStatus.Success.text, EnrichmentResponseStatus.NotFound.text, EnrichmentResponseStatus.EmptyInput.text),
                entries.map { it.status },
            )
            val json = JsonPathExpressionUtils.default
            // For each unnest field, the first entry's stored answer is parsed and evaluated with
            // that field's path, which must parse to a MainRoot expression.
            val columns = node.unnestFields.map { field ->
                val answer = json.jsonParser.parseToJsonElement(entries.first().outputValue)
                field.field.name to json.jsonValue(answer, field.jsonPath.parsedExpression as MainRoot)?.toString()
            }
            // Status keeps its JSON quotes, because the JsonElement's toString is used. Score is 9
            // because the first email is nine characters long.
            assertEquals(listOf("Status" to "\"valid\"", "Score" to "9"), columns)
        }
    }

    /** The parameters set once, as the design run gives them to the processor. */
    private fun staticParameters(node: DeclaredEnrichmentNode): EnrichmentApiParametersBundleImpl {
        // Each manual parameter's values are sorted by fillParameterMap into URL and body maps.
        // Parameters that are not manual are skipped here.
        val url = mutableMapOf<String, JsonElement>()
        val body = mutableMapOf<String, JsonElement>()
        node.queryParameters.filter { it.isManual }.forEach {
            ApiCallQueryParametersProcessor.fillParameterMap(it.parameterValues.orEmpty(), it.parameter, url, body)
        }
        // Before the bundle is built, each entry's name is passed through mapParameterName.
        return EnrichmentApiParametersBundleImpl(
            url.entries.associate(ApiCallQueryParametersProcessor::mapParameterName),
            body.entries.associate(ApiCallQueryParametersProcessor::mapParameterName),
        )
    }

    @Test
    fun `a node without a usable key or a required parameter reports both on the node`() {
        // The URL points at port 1 on loopback. That is harmless because this test only compiles
        // and never sends a request.
        EnrichmentProviderStore.registerEnrichmentProvider(provider("http://127.0.0.1:1"))
        // Adding a pair whose key already exists replaces the verify node in the map. The
        // replacement has no parameters, so the required email parameter goes unset.
        val unknownKey = graph(EnrichmentApiKeyId(99)).let { graph ->
            graph.withAnotherNodes(graph.nodes + (NodeId("verify") to (graph.nodeById(NodeId("verify")) as EnrichmentNode).copy(queryParameters = emptyList())))
        }
        val compiled = GraphManager().compile(FlowSettingsImpl(), null, EnrichmentCompiler(keys), unknownKey)
        // Both errors are on the verify node's properties, reported in this order: the unknown key
        // id 99, then the missing required parameter.
        val errors = compiled.highlighters.highlighters.filter { it.nodeId == NodeId("verify") }.map { it.property }
        assertEquals(listOf("apiKey", "queryParameters"), errors)
        // When the key is not found, the compiled node carries no key value.
        assertEquals("", (compiled.nodeById(NodeId("verify")) as DeclaredEnrichmentNode).apiKey)
    }
}
