package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.MakeDefaultEnrichmentApiKeyDTO
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

public class EnrichmentApiKeyRepositoryClient() :
    IdRepositoryClient(), EnrichmentApiKeyRepository {

    private val defaultKeysCache: Cache<Boolean, Set<EnrichmentApiKeyId>> =
        Cache.Builder<Boolean, Set<EnrichmentApiKeyId>>().build()

    // Sends a PUT request that marks the key as the default for its provider, logs slow calls,
    // and then clears the cached default keys. The request outcome is not propagated.
    override suspend fun makeDefault(
        enrichmentProviderId: EnrichmentProviderId,
        enrichmentApiKeyId: EnrichmentApiKeyId
    ) {
        val path = "makeDefault"
        val body = MakeDefaultEnrichmentApiKeyDTO(enrichmentProviderId, enrichmentApiKeyId)
        val method = "PUT"
        val uri = "$apiUri/$path"

        try {
            try {
                val logger = Client.logger
                val warnThreshold = 500.milliseconds
                val quiet = true
                val (response, duration) = TimeSource.Monotonic.measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        EnrichmentApiKeyRepositoryClientClosure(this, this, path, body)
                    )
                }

                if (duration > warnThreshold) {
                    logger.warn(EnrichmentApiKeyRepositoryClientClosure2(duration, method, uri))
                } else if (!quiet) {
                    logger.debug(EnrichmentApiKeyRepositoryClientClosure3(duration, method, uri))
                }

                if (response.contentLength() == 0L) {
                    Result.failure<Unit>(EmptyResponseException("No response from $uri"))
                } else {
                    val value = response.body<Unit?>()
                    if (value == null) {
                        Result.failure<Unit>(EmptyResponseException("No response from $uri"))
                    } else {
                        Result.success(value)
                    }
                }
            } catch (exception: ClientRequestException) {
                val response = exception.response
                Result.failure<Unit>(
                    BackendException(response.status.value, response.bodyAsText(), exception)
                )
            } catch (exception: Exception) {
                Client.logger.error(exception, EnrichmentApiKeyRepositoryClientClosure4(method, uri))
                Result.failure<Unit>(exception)
            }
        } catch (exception: EmptyResponseException) {
            Result.success(Unit)
        }

        defaultKeysCache.invalidateAll()
    }
}
