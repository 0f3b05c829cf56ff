/*
 * Declares the enrichment dependency bindings. The first module builds one combined key source,
 * serves it under both the key-fetcher and key-source interfaces, and adds the key manager. The
 * second builds a dedicated HTTP client with a request timeout, and the services that use it. The
 * service and compiler get their keys through the fetcher binding, so they read from the same
 * combined singleton. The second module needs an EnrichmentApiKeysFetcher binding, which the first
 * module supplies.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.dataflow.datamanagers.EnrichmentApiKeysManager
import ai.garrovio.backend.repositories.enrichmentapikeys.EnrichmentApiKeyRepository
import ai.garrovio.backend.utils.CombinedApiKeySource
import ai.garrovio.backend.utils.RemoteConfigApiKeysSource
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.enrichment.EnrichmentMetaController
import ai.garrovio.enrichment.EnrichmentServiceImpl
import ai.garrovio.enrichment.api.EnrichmentMetaService
import ai.garrovio.enrichment.api.EnrichmentService
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.enrichment.provider.EnrichmentApiKeysSource
import ai.garrovio.tools.coroutines.GarrovioExternalAPITimeouts
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/** The HTTP client of the calls to the enrichment providers' APIs, apart from the sync server's. */
private const val ENRICHMENT_HTTP_CLIENT = "enrichmentHttpClient"

/** The enrichment API keys: the user's (from the repositories), the paid ones and the system's (from the remote configuration). */
val appEnrichmentModule = DI.Module("appEnrichmentModule") {
    // Binds the existing object itself rather than building one, so every request for it gets that
    // same object.
    bind<EnrichmentProviderUtils>() with instance(EnrichmentProviderUtils)
    // One combined source per container; the two interface bindings below resolve to it, so they
    // share whatever state it holds.
    bind<CombinedApiKeySource>() with singleton {
        // The two remote sources differ only by the config request they read; each takes its
        // RemoteConfigSource from the container.
        CombinedApiKeySource(
            userKeys = instance<EnrichmentApiKeyRepository>(),
            paidKeys = RemoteConfigApiKeysSource(instance(), RemoteConfigApiKeysSource.PAID_API_KEYS),
            systemApiKeys = RemoteConfigApiKeysSource(instance(), RemoteConfigApiKeysSource.SYSTEM_API_KEYS),
        )
    }
    // An alias to the combined singleton, not a new instance; the same holds for the next line.
    bind<EnrichmentApiKeysFetcher>() with singleton { instance<CombinedApiKeySource>() }
    bind<EnrichmentApiKeysSource>() with singleton { instance<CombinedApiKeySource>() }
    // Each argument is resolved by its parameter type from the container.
    bind<EnrichmentApiKeysManager>() with singleton { EnrichmentApiKeysManager(instance(), instance(), instance()) }
}

/** The enrichment calls, the help setting up their queries, and the compiler of enrichment nodes. */
val appEnrichmentServiceModule = DI.Module("appEnrichmentServiceModule") {
    // The tag keeps this client apart from other HttpClient bindings; consumers must ask for it
    // with the same tag.
    bind<HttpClient>(tag = ENRICHMENT_HTTP_CLIENT) with singleton {
        HttpClient(Java) {
            install(HttpTimeout) {
                // Bounds each whole request to the shared external-API timeout, converted to
                // milliseconds.
                requestTimeoutMillis = GarrovioExternalAPITimeouts.EXTERNAL_API_TIMEOUT.inWholeMilliseconds
            }
        }
    }
    bind<EnrichmentService>() with singleton {
        EnrichmentServiceImpl(
            instance<HttpClient>(tag = ENRICHMENT_HTTP_CLIENT),
            instance<EnrichmentApiKeysFetcher>(),
            instance<EnrichmentProviderUtils>(),
        )
    }
    bind<EnrichmentCompiler>() with singleton {
        EnrichmentCompiler(instance<EnrichmentApiKeysFetcher>())
    }
    bind<EnrichmentMetaController>() with singleton {
        EnrichmentMetaController(instance<EnrichmentProviderUtils>())
    }
    // The same controller singleton, served under its service interface.
    bind<EnrichmentMetaService>() with singleton { instance<EnrichmentMetaController>() }
}
