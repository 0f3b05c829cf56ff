/*
 * Client-side user-table repository that sends its calls through the inherited HTTP helpers and
 * keeps two bounded in-memory caches of table info, one keyed by owner id and one by table id.
 * Creating a table, fetching an artefact table or fetching by id writes both caches under one
 * mutex; lookup by id checks the id cache first, and delete evicts both entries before the remote
 * delete.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.repositories.IdRepositoryClient
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.reflect.typeOf

class UserTablesRepositoryClient(
    client: HttpClient,
) : IdRepositoryClient<UserTableId, UserTableInfo>(
    client = client,
    itemType = typeOf<UserTableInfo>(),
), UserTablesRepository {

    private val repositoryMutex = Mutex()

    /**
     * Each owner keeps one entry, so a later put for the same owner replaces the earlier table.
     */
    private val ownerToTableInfoCache = Cache.Builder<String, UserTableInfo>()
        .maximumCacheSize(512).build()
    private val userIdTableInfoCache = Cache.Builder<UserTableId, UserTableInfo>()
        .maximumCacheSize(512).build()

    /**
     * The flag is ignored, and this client is returned either way.
     */
    override suspend fun getRightUserRepository(isEmbeddedDB: Boolean): UserTablesRepository = this
    override suspend fun getAll() =
        callGetList<UserTableInfo>("getAll")

    override suspend fun createUserTable(userTableInfo: UserTableInfo): UserTableInfo {
        val userTableId = callPostOrThrow<UserTableInfo, UserTableId>("createUserTable", userTableInfo)
        // The server assigns the id, and the copy keeps every other field the caller sent.
        val info = userTableInfo.copy(id = userTableId)
        repositoryMutex.withLock {
            ownerToTableInfoCache.put(info.ownerId, info)
            userIdTableInfoCache.put(info.id, info)
        }
        return info
    }

    override suspend fun createItems(items: List<UserTableInfo>): Map<UserTableId, UserTableId> =
        callPostOrThrow("createItems", items)

    override suspend fun getArtefactUserTable(ownerId: String, kind: UserTableKind): UserTableInfo? {
        val info = callNullableGetOrThrow<String, UserTableInfo>("getArtefactUserTable/${kind.name}", ownerId) ?: return null
        repositoryMutex.withLock {
            ownerToTableInfoCache.put(ownerId, info)
            userIdTableInfoCache.put(info.id, info)
        }
        return info
    }

    override suspend fun getOrNull(id: UserTableId): UserTableInfo? {
        // A cache hit returns without a network call and without taking the mutex.
        userIdTableInfoCache.get(id)?.let { return it }
        val fetchedInfo = callNullableGetOrThrow<UserTableId, UserTableInfo>("getOrNull/${id.toStr()}") ?: return null
        repositoryMutex.withLock {
            ownerToTableInfoCache.put(fetchedInfo.ownerId, fetchedInfo)
            userIdTableInfoCache.put(id, fetchedInfo)
        }
        return fetchedInfo
    }

    override suspend fun delete(id: UserTableId) {
        val info = userIdTableInfoCache.get(id)
        // An uncached id gives no owner to evict, so only the remote delete runs.
        if (info == null) {
            super.delete(id)
            return
        }
        repositoryMutex.withLock {
            userIdTableInfoCache.invalidate(id)
            ownerToTableInfoCache.invalidate(info.ownerId)
        }
        super.delete(id)
    }

    override fun UserTableId.toStr(): String = id.toString()
}
