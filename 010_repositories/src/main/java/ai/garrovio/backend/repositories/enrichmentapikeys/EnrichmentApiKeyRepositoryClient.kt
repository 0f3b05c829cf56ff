/*
 * Talks to a remote enrichment API key service over HTTP, building on the GET, POST and PUT
 * helpers of the IdRepositoryClient base class, which send requests to paths under apiUri. Two
 * in-memory caches hold the full key list and the set of default key ids, each under the single
 * key true, and both expire five minutes after being written. Reads through fetchKeys and
 * getDefaultEnrichmentApiKeyIds fill these caches on a miss. Writes clear whichever cache they
 * affect, and they do so only after the server call returns.
 */
package ai.garrovio.backend.repositories.enrichmentapikeys

import ai.garrovio.backend.common.BackendException
import ai.garrovio.backend.common.http.Client
import ai.garrovio.backend.common.http.EmptyResponseException
import ai.garrovio.backend.repositories.IdRepositoryClient
import ai.garrovio.enrichment.domain.apikey.CreateEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.apikey.MakeDefaultEnrichmentApiKeyDTO
import ai.garrovio.enrichment.domain.apikey.UpdateEnrichmentApiKeyDTO
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.EnrichmentProviderId
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext

/**
 * The ids are EnrichmentApiKeyId values and the items are EnrichmentApiKey values, whose runtime
 * type is handed to the base class.
 */
class EnrichmentApiKeyRepositoryClient(client: HttpClient) : IdRepositoryClient<EnrichmentApiKeyId, EnrichmentApiKey>(client, typeOf<EnrichmentApiKey>()), EnrichmentApiKeyRepository {

	/**
	 * Only the key true is used, so this cache holds at most one entry despite its size limit of
	 * 4. Keys changed by other clients can be served stale for up to five minutes.
	 */
	private val allKeysCache: Cache<Boolean, List<EnrichmentApiKey>> = Cache.Builder<Boolean, List<EnrichmentApiKey>>()
		.maximumCacheSize(4)
		.expireAfterWrite(5.minutes)
		.build()

	/**
	 * Holds the default key ids under the same single key true as the key list cache.
	 */
	private val defaultKeysCache: Cache<Boolean, Set<EnrichmentApiKeyId>> = Cache.Builder<Boolean, Set<EnrichmentApiKeyId>>()
		.maximumCacheSize(4)
		.expireAfterWrite(5.minutes)
		.build()

    /**
     * Ids go into URL paths as their inner id's string form, as in getOrNull/<id>.
     */
    override fun EnrichmentApiKeyId.toStr(): String = id.toString()

    // GET <apiUri>/getAll; an empty response yields an empty list.
    override suspend fun getAll(): List<EnrichmentApiKey> = callGetList("getAll")

    // An empty response from the server is reported as null.
    override suspend fun getOrNull(id: EnrichmentApiKeyId): EnrichmentApiKey? =
        callNullableGetOrThrow("getOrNull/${id.toStr()}")

    override suspend fun createItem(enrichmentApiKey: EnrichmentApiKey): EnrichmentApiKey {
        val newItem = callPostOrThrow<EnrichmentApiKey, EnrichmentApiKey>("createItem", enrichmentApiKey)
        // The cached key list no longer matches once a key has been added
        allKeysCache.invalidateAll()
        return newItem
    }

    override suspend fun createItems(
        items: List<EnrichmentApiKey>
    ): Map<EnrichmentApiKeyId, EnrichmentApiKeyId> {
        // Only the key list cache is cleared here, so cached default ids remain until they expire
        // or another write clears them.
        val result: Map<EnrichmentApiKeyId, EnrichmentApiKeyId> = callPostOrThrow("createItems", items)
        // New keys make the cached key lists stale
        allKeysCache.invalidateAll()
        return result
    }

    // A new key makes both cached key lists stale.
    override suspend fun create(providerId: EnrichmentProviderId, name: String, key: String, makeItDefault: Boolean): EnrichmentApiKey = callPostOrThrow<CreateEnrichmentApiKeyDTO, EnrichmentApiKey>("create", CreateEnrichmentApiKeyDTO(providerId, name, key, makeItDefault)).
        also {
            // This line is reached only if the POST returned; a thrown error leaves both caches
            // untouched.
            allKeysCache.invalidateAll()
            defaultKeysCache.invalidateAll()
        }

    // Sends the changed key to the server, then clears the cached key lists.
    override suspend fun update(
        id: EnrichmentApiKeyId,
        name: String,
        key: String,
        makeItDefault: Boolean
    ): EnrichmentApiKey =
        callPutOrThrow<UpdateEnrichmentApiKeyDTO, EnrichmentApiKey>("update", UpdateEnrichmentApiKeyDTO(id, name, key, makeItDefault)).also {
            allKeysCache.invalidateAll()
            defaultKeysCache.invalidateAll()
        }

    override suspend fun fetchKeys(): List<EnrichmentApiKey> {
        val allKeys =
            allKeysCache.get(true) {
                callGetList<EnrichmentApiKey>("getAllKeys")
            }
        return allKeys
    }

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
                // The request runs inside the closure block on the
                // APP_DISPATCHERS_DELAYED_RESULT_TASK context, and the whole block is timed with a
                // monotonic clock.
                val (response, duration) = TimeSource.Monotonic.measureTimedValue {
                    withContext(
                        APP_DISPATCHERS_DELAYED_RESULT_TASK,
                        EnrichmentApiKeyRepositoryClientClosure(this, this, path, body)
                    )
                }

                // A call taking 620 ms exceeds the 500 ms threshold and logs a warning. Because
                // quiet is true, the debug branch is never taken.
                if (duration > warnThreshold) {
                    logger.warn(EnrichmentApiKeyRepositoryClientClosure2(duration, method, uri))
                } else if (!quiet) {
                    logger.debug(EnrichmentApiKeyRepositoryClientClosure3(duration, method, uri))
                }

                // A zero Content-Length produces a failure Result; the exception is only built,
                // never thrown.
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
                // A ClientRequestException, which Ktor raises for 4xx responses, is wrapped with
                // its status code and body text.
                val response = exception.response
                Result.failure<Unit>(
                    BackendException(response.status.value, response.bodyAsText(), exception)
                )
            } catch (exception: Exception) {
                // Any other Exception is logged together with the method and URI.
                Client.logger.error(exception, EnrichmentApiKeyRepositoryClientClosure4(method, uri))
                Result.failure<Unit>(exception)
            }
        } catch (exception: EmptyResponseException) {
            Result.success(Unit)
        }

        // This runs after a failed request as well, because the catches above absorb every
        // Exception.
        defaultKeysCache.invalidateAll()
    }

    override suspend fun getDefaultEnrichmentApiKeyIds(): Set<EnrichmentApiKeyId> {
        return defaultKeysCache.get(true) {
            // toSet collapses duplicate ids that the server may return.
            callGetList<EnrichmentApiKeyId>("getDefaultEnrichmentApiKeyIds").toSet()
        }
    }
}
