package ai.garrovio.backend.dataflow.datamanagers.flowgraph

import ai.garrovio.backend.common.http.Client
import ai.garrovio.graph.flow.FlowGraph
import io.ktor.client.HttpClient
import kotlin.reflect.typeOf

// Passes the HTTP client and the FlowGraph type up to the base Client.
class FlowGraphManagerClient(client: HttpClient) : Client(client, typeOf<FlowGraph>()), FlowGraphManager {

}
