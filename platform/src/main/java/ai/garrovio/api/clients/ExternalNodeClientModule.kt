package ai.garrovio.api.clients

import ai.garrovio.api.clients.external.ExternalNodeClient
import ai.garrovio.api.clients.external.HttpExternalNodeClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

/** How long a request of an external API node may take. */
private const val EXTERNAL_REQUEST_TIMEOUT_MILLIS = 60_000L

/** Binds the client of the external API nodes' requests. */
val externalNodeClientModule = DI.Module("externalNodeClientModule") {
    bind<ExternalNodeClient>() with singleton {
        HttpExternalNodeClient(HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = EXTERNAL_REQUEST_TIMEOUT_MILLIS } })
    }
}
