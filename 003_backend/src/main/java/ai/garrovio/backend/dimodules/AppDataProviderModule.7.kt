package ai.garrovio.backend.dimodules

import ai.garrovio.backend.config.BackendConfigProvider
import ai.garrovio.backend.dataflow.datamanagers.flowgraph.FlowGraphManagerFS
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.dbversion.DBVersionsRepositoryClient
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryLocal
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepositoryFS
import ai.garrovio.tools.config.SyncServerConfig
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.types.api.commonSyncServerContentType
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.JavaHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.cbor.cbor
import io.ktor.serialization.kotlinx.json.json
import io.ktor.serialization.kotlinx.protobuf.protobuf
import java.net.ConnectException
import javax.net.ssl.SSLException
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import kotlinx.serialization.protobuf.ProtoBuf
import org.kodein.di.instance
import org.kodein.di.bindings.NoArgBindingDI

private fun NoArgBindingDI<*>.createTeamsRepositoryLocal(): TeamsRepositoryLocal {
    return TeamsRepositoryLocal(instance<TeamsRepositoryClient>())
}

private fun NoArgBindingDI<*>.createFlowGraphManagerFS(): FlowGraphManagerFS {
    return FlowGraphManagerFS(
        instance<FlowsRepository>(),
        instance<FlowJobsRepository>(),
        instance<JobRunsRepositoryFS>(),
        instance<GraphMemoryRepository>(),
        instance<ShareManager>(),
    )
}

private fun NoArgBindingDI<*>.createRemoteRepositoriesHttpClient(): HttpClient {
    val syncServerConfig = instance<BackendConfigProvider>().syncServerConfig()
    return createSyncServerHttpClient(syncServerConfig)
}

private fun HttpClientConfig<JavaHttpConfig>.configureSyncServerHttpClient(
    syncClient: NoArgBindingDI<*>,
    syncServerConfig: SyncServerConfig,
) {
    engine {
        pipelining = true
        protocolVersion = java.net.http.HttpClient.Version.HTTP_2
    }

    expectSuccess = true

    val bearerAuthProvider: BearerAuthProvider by syncClient.di.instance()

    install(HttpTimeout) {
        requestTimeoutMillis = GarrovioSyncServerDataTimeouts.SYNC_DATA_FETCH_TIMEOUT.inWholeMilliseconds
        connectTimeoutMillis = GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT.inWholeMilliseconds
    }

    install(Auth) {
        providers.add(bearerAuthProvider)
    }

    install(ContentNegotiation) {
        val cbor: Cbor by syncClient.di.instance()
        cbor(cbor)

        val json: Json by syncClient.di.instance()
        json(json)

        val protobuf: ProtoBuf by syncClient.di.instance()
        protobuf(protobuf)
    }

    install(ContentEncoding) {
        gzip()
        mode = ContentEncodingConfig.Mode.All
    }

    install(HttpRequestRetry) {
        // Only connection and TLS failures are retried
        retryOnExceptionIf(maxRetries = 3) { _, cause ->
            cause is ConnectException || cause is SSLException
        }

        exponentialDelay(maxDelayMs = 10.seconds.inWholeMilliseconds)
    }

    install(DefaultRequest) {
        url(syncServerConfig.url)
        if (syncServerConfig.apiKey.isNotBlank()) headers.set("X-Api-Key", syncServerConfig.apiKey)
        contentType(commonSyncServerContentType)
    }
}

private fun NoArgBindingDI<*>.createDBVersionsRepositoryClient(): DBVersionsRepositoryClient {
    return DBVersionsRepositoryClient(instance<HttpClient>())
}
