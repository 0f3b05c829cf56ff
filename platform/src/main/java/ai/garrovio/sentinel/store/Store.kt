package ai.garrovio.sentinel.store

import kotlinx.serialization.Serializable

/** Keeps one [T]: [load] answers null when none is kept. */
interface Store<T> {
    fun save(entity: T)

    fun load(): T?

    fun remove()
}

/** Keeps how much of the feature quotas is used. */
interface RestrictionStore : Store<UsageEntity>

/** How much of each feature quota is used, by feature key. */
@Serializable
data class UsageEntity(val used: Map<String, Int> = emptyMap())
