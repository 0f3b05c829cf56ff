/*
 * Builds a Kodein DI module that supplies, for each design run, a map from declared external-call
 * node classes to the builder that fetches data for that node type. Two builders share one request
 * function that pauses, then runs the request on a tagged HTTP client and returns the body as
 * text. The other three builders get their dependency injected.
 */
package ai.garrovio.backend.dataflow.processing.design.external.api.builder

import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.gpt.GPTManager
import ai.garrovio.graph.declared.nodes.DeclaredAPISearchNode
import ai.garrovio.graph.declared.nodes.DeclaredAPITableNode
import ai.garrovio.graph.declared.nodes.DeclaredEnrichmentNode
import ai.garrovio.graph.declared.nodes.DeclaredExternalAPINode
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.declared.nodes.DeclaredMagicColumnNode
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.types.identifiers.FlowId
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.scoped
import org.kodein.di.singleton
import kotlin.reflect.KClass

fun externalApiDataBuilderModule(
    designRunScope: LifetimeScope<FlowId>
) = DI.Module("externalApiDataBuilderModule") {
    // Scoped to designRunScope as a singleton, so one map and its builders are reused for the
    // lifetime of each scope context.
    bind<Map<KClass<out DeclaredExternalCallsNode>, ExternalApiDataBuilder<DeclaredExternalCallsNode>>>() with scoped(
        designRunScope
    ).singleton {
        val debounceHttpClient: HttpClient = instance(tag = "ExternalCallsHttpClient")
        // The pause only spaces out calls made one after another in a coroutine; concurrent calls
        // each wait 100ms on their own and are not queued.
        val debounceExternalApiCall: suspend (ExternalApiRequest) -> String = { request ->
            delay(100.toDuration(DurationUnit.MILLISECONDS)) // Wait 100ms before each request
            val httpRequest = request.buildHttpRequest()
            val statement = HttpStatement(httpRequest, debounceHttpClient)
            statement.execute().bodyAsText()
        }
        // The unchecked cast types every builder as accepting any DeclaredExternalCallsNode, so
        // callers must pass only a node of the class used as its key.
        mapOf(
            DeclaredAPISearchNode::class to ApiSearchExternalApiDataBuilder(instance()),
            DeclaredAPITableNode::class to ApiTableExternalApiDataBuilder(debounceExternalApiCall),
            DeclaredEnrichmentNode::class to EnrichmentExternalApiDataBuilder(instance()),
            DeclaredMagicColumnNode::class to MagicColumnExternalApiDataBuilder(instance()),
            DeclaredExternalAPINode::class to NodeExternalApiDataBuilder(debounceExternalApiCall)
        ) as Map<KClass<out DeclaredExternalCallsNode>, ExternalApiDataBuilder<DeclaredExternalCallsNode>> // each builder is looked up by its node's class
    }
}
