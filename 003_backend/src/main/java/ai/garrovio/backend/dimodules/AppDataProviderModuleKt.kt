/*
 * Builds network dependencies for a Kodein DI container: it binds a singleton HttpClient, creates
 * the sync-server HttpClient and assembles the repository providers. The sync-server client uses
 * the Java engine, takes its base URL from SyncServerConfig and caches responses in memory, but
 * only for repository and share API paths. When a URL is configured, creating the client also
 * starts a background health check with retries. Each provider factory resolves
 * SyncServerSentinel, a local-side repository and a remote client from the given DI scope, and
 * passes them to the provider in that order.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryClient
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryFS
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepositoryClient
import ai.garrovio.backend.repositories.groups.GroupsRepositoryProvider
import ai.garrovio.backend.repositories.groups.GroupsRepositoryStub
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryClient
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryLocal
import ai.garrovio.backend.repositories.groups.team.TeamsRepositoryProvider
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryClient
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryFS
import ai.garrovio.backend.repositories.tableviews.NodeTableViewRepositoryProvider
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryClient
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryFS
import ai.garrovio.backend.repositories.user.functions.UserFunctionsRepositoryProvider
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryClient
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryFS
import ai.garrovio.backend.repositories.user.tables.UserTablesRepositoryProvider
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.tools.config.SyncServerConfig
import ai.garrovio.tools.coroutines.appSystemNetworkCallCoroutineScope
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.cache.HttpCache
import io.ktor.client.plugins.cache.storage.CacheStorage
import io.ktor.client.plugins.cache.storage.CachedResponseData
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.http.Url
import io.ktor.http.fullPath
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.bindings.NoArgBindingDI
import org.kodein.di.instance
import org.kodein.di.singleton

private val logger = KotlinLogging.logger {}

/**
 * Registers the client as a Kodein singleton, so createRemoteRepositoriesHttpClient runs once,
 * when the instance is first requested, and every later lookup gets that same client.
 */
internal fun DI.Builder.bindRemoteRepositoriesConfiguration() {
    bind<HttpClient>() with singleton {
        createRemoteRepositoriesHttpClient()
    }
}

/**
 * The client is returned at once and the health check runs later in
 * appSystemNetworkCallCoroutineScope, so returning does not mean the server is reachable. A blank
 * URL skips both the setup log and the health check.
 */
internal fun NoArgBindingDI<*>.createSyncServerHttpClient(syncServerConfig: SyncServerConfig): HttpClient {
    if (syncServerConfig.url.isNotBlank()) {
        logger.info { "Setup Sync Server Client: ${syncServerConfig.url}" }
    }
    return HttpClient(Java) {
        configureSyncServerHttpClient(this@createSyncServerHttpClient, syncServerConfig)
        // HttpCache reads and writes through the storage built below, and that storage decides
        // which URLs are kept at all.
        install(HttpCache) {
            publicStorage(createCacheStorage())
        }
        // Relative requests, such as the /health call below, are resolved against the sync server
        // URL.
        defaultRequest {
            url(syncServerConfig.url)
        }
    }.also { client ->
        if (syncServerConfig.url.isNotBlank()) {
            // Health-check the sync server, retrying with exponential backoff
            appSystemNetworkCallCoroutineScope.launch {
                val serviceName = "Sync"
                logger.info(AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x1(serviceName))

                // If all five attempts fail, the waits are 1, 2, 4, 8 and 16 seconds, since the
                // doubling is capped at 30 seconds. After the fifth failure the coroutine ends
                // without a further log.
                var backoffDelay = 1.seconds.inWholeMilliseconds
                repeat(5) { attempt ->
                    try {
                        val warnThreshold = 2.seconds
                        val warnOnly = true
                        // Only the elapsed time is kept and the response is discarded. Reaching
                        // the next line means only that the call did not throw.
                        val (_, elapsed) = measureTimedValue {
                            client.get("/health")
                        }
                        // A reply slower than 2 seconds still counts as a success, but it is
                        // logged as a warning.
                        if (elapsed > warnThreshold) {
                            logger.warn(AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x2(elapsed, serviceName))
                        } else if (!warnOnly) {
                            logger.debug(AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x3(elapsed, serviceName))
                        }
                        logger.info(AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x4(serviceName))
                        // Returns from the whole coroutine, so no attempts are made after the
                        // first one that does not throw.
                        return@launch
                    } catch (e: Exception) {
                        logger.error(e, AppDataProviderModuleCreateSyncServerHttpClientInvokeSuspendInlinedPingClosure2x5(serviceName))
                        delay(backoffDelay)
                        backoffDelay = (backoffDelay * 2).coerceAtMost(30.seconds.inWholeMilliseconds)
                    }
                }
            }
        }
    }
}

/**
 * Holds at most 60 URLs, each expiring 60 seconds after its last write. Each entry holds every
 * cached variant of that URL, and the variants are told apart by their vary keys.
 */
private fun createCacheStorage() = object : CacheStorage {
    private val cacheSize = 60L
    private val defaultExpiration = 60.seconds
    val urlCache: Cache<String, Set<CachedResponseData>> = Cache.Builder<String, Set<CachedResponseData>>()
        .maximumCacheSize(cacheSize)
        .expireAfterWrite(defaultExpiration)
        .build()

    // Returns the first variant whose vary keys include every requested pair, so an empty varyKeys
    // map matches the first stored variant. Example: a request with Accept-Language=en matches a
    // variant stored with Accept-Language=en and Accept=json.
    override suspend fun find(url: Url, varyKeys: Map<String, String>): CachedResponseData? {
        if (!shouldCache(url)) return null
        return urlCache.get(url.toString())?.firstOrNull { 
            varyKeys.all { (k, v) -> it.varyKeys[k] == v } 
        }
    }

    override suspend fun findAll(url: Url): Set<CachedResponseData> {
        if (!shouldCache(url)) return emptySet()
        return urlCache.get(url.toString()).orEmpty()
    }

    // The vary keys are ignored, so removing one variant drops every variant stored for the URL.
    override suspend fun remove(url: Url, varyKeys: Map<String, String>) {
        urlCache.invalidate(url.toString())
    }

    override suspend fun removeAll(url: Url) {
        urlCache.invalidate(url.toString())
    }

    // Drops any variant with equal vary keys and adds the new one, so a URL holds at most one
    // variant per vary-key set. The put also restarts the 60-second expiry for the whole entry.
    override suspend fun store(url: Url, data: CachedResponseData) {
        if (!shouldCache(url)) return
        urlCache.put(url.toString(), urlCache.get(url.toString()).orEmpty().filterNot { it.varyKeys == data.varyKeys }.toSet() + data)
    }

    // Only paths containing /api/v1/Repository or /api/v1/share pass. For all other paths, find
    // returns null, findAll returns an empty set and store does nothing. The test is a substring
    // match on fullPath, which includes the query string.
    private fun shouldCache(url: Url): Boolean {
        val path = url.fullPath
        return path.contains("/api/v1/Repository") || path.contains("/api/v1/share")
    }
}

/**
 * All three instances come from the scope passed in, so each binding must exist there, or Kodein
 * fails the lookup when this factory runs.
 */
internal fun bindRepositoryProvidersLambda11(singleton: NoArgBindingDI<*>): UserFunctionsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<UserFunctionsRepositoryFS>()
	return UserFunctionsRepositoryProvider(sentinel, fs, singleton.instance<UserFunctionsRepositoryClient>())
}

internal fun bindRepositoryProvidersLambda12(singleton: NoArgBindingDI<*>): FlowJobsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<FlowJobsRepositoryFS>()
	return FlowJobsRepositoryProvider(sentinel, fs, singleton.instance<FlowJobsRepositoryClient>())
}

internal fun bindRepositoryProvidersLambda13(singleton: NoArgBindingDI<*>): NodeTableViewRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<NodeTableViewRepositoryFS>()
	return NodeTableViewRepositoryProvider(sentinel, fs, singleton.instance<NodeTableViewRepositoryClient>())
}

internal fun bindRepositoryProvidersLambda14(singleton: NoArgBindingDI<*>): UserTablesRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val fs = singleton.instance<UserTablesRepositoryFS>()
	return UserTablesRepositoryProvider(sentinel, fs, singleton.instance<UserTablesRepositoryClient>())
}

/**
 * Here the second argument is GroupsRepositoryStub, in the place where the factories above pass an
 * FS repository.
 */
internal fun bindRepositoryProvidersLambda15(singleton: NoArgBindingDI<*>): GroupsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val stub = singleton.instance<GroupsRepositoryStub>()
	return GroupsRepositoryProvider(sentinel, stub, singleton.instance<GroupsRepositoryClient>())
}

/**
 * TeamsRepositoryLocal takes that same second position, between the sentinel and the client.
 */
internal fun bindRepositoryProvidersLambda16(singleton: NoArgBindingDI<*>): TeamsRepositoryProvider {
	val sentinel = singleton.instance<SyncServerSentinel>()
	val local = singleton.instance<TeamsRepositoryLocal>()
	return TeamsRepositoryProvider(sentinel, local, singleton.instance<TeamsRepositoryClient>())
}
