/*
 * Wires the dependency-injection bindings a design run needs to make external API calls. One HTTP
 * client is a plain singleton shared by everything that resolves it. The flow manager, the node
 * API calls executor and the design-run call executor are scoped singletons, created once per
 * context of designRunScope. They are resolved through the container, so within one context each
 * executor receives the same flow manager instance.
 */
package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.external.api.builder.externalApiDataBuilderModule
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunGraphNodeUpdater
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.external.calls.ExternalCallsFlowManager
import ai.garrovio.external.calls.ExternalNodeApiCallsExecutor
import ai.garrovio.tools.coroutines.GarrovioExternalAPITimeouts
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.types.identifiers.FlowId

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.scoped
import org.kodein.di.singleton

/**
 * The HttpClient built below is reachable only when it is requested with this exact tag.
 */
const val EXTERNAL_API_HTTP_CLIENT_TAG = "ExternalCallsHttpClient"

/**
 * Binds the external API call executors used by a design run, scoped to [designRunScope].
 */
fun externalCallsDesignTimeExecutorModule(
  designRunScope: LifetimeScope<FlowId>
): DI.Module
{
  return DI.Module("externalCallsDesignTimeExecutorModule") {

    // This binding is not scoped, so the first retrieval builds the client and later retrievals
    // reuse it.
    bind<HttpClient>(tag = EXTERNAL_API_HTTP_CLIENT_TAG) with singleton {
      createExternalHttpClient()
    }

    bind<ExternalCallsFlowManager>() with scoped(designRunScope).singleton {
      DesignRunExternalCallsFlowUpdateManager(
        stateController = instance<DesignRunStateController>(),
        updates = instance<DesignRunUpdateManager>(),
      )
    }

    // Resolving the flow manager here returns the scoped instance bound above, so both share one
    // context.
    bind<ExternalNodeApiCallsExecutor>() with scoped(designRunScope).singleton {
      ExternalNodeApiCallsExecutor(
        externalCallsFlowManager = instance<ExternalCallsFlowManager>(),
      )
    }

    // Bindings of the external API data builder
    import(module = externalApiDataBuilderModule(designRunScope))

    // The bare instance() for dataBuilders takes its type from the constructor parameter and fails
    // at resolution if nothing of that type is bound.
    bind<DesignRunExternalCallExecutor>() with scoped(designRunScope).singleton {
      DesignRunExternalCallExecutor(
        lifetime = instance<Lifetime>(),
        stateController = instance<DesignRunStateController>(),
        queries = instance<DesignRunQueryManager>(),
        updates = instance<DesignRunUpdateManager>(),
        externalNodeApiCallsExecutor = instance<ExternalNodeApiCallsExecutor>(),
        designRunGraphNodeUpdater = instance<DesignRunGraphNodeUpdater>(),
        dataBuilders = instance(),
      )
    }
  }
}

@OptIn(ExperimentalSerializationApi::class)
private fun createExternalHttpClient(): HttpClient =
  HttpClient(Java) {
    engine {
      pipelining = true
      // The java.net.http client negotiates HTTP/2 and can fall back to HTTP/1.1 when a server
      // does not support it.
      protocolVersion = java.net.http.HttpClient.Version.HTTP_2
    }

    install(ContentNegotiation) {
      json(
        Json {
          ignoreUnknownKeys = true
          isLenient = true
          decodeEnumsCaseInsensitive = true
        }
      )
    }

    install(HttpTimeout) {
      // The limit covers the whole request and is converted from a Duration, and going past it
      // makes the call throw.
      requestTimeoutMillis = GarrovioExternalAPITimeouts.EXTERNAL_API_TIMEOUT.inWholeMilliseconds
    }

    install(ContentEncoding) {
      // Mode.All compresses requests and decompresses responses, and gzip is the only encoding
      // registered.
      mode = ContentEncodingConfig.Mode.All
      gzip()
    }
  }
