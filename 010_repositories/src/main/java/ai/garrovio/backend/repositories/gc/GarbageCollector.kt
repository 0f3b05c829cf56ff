/*
 * Contract for repositories that take part in garbage collection: each reports whether it can
 * collect, marks garbage, exposes garbage IDs and sweeps.
 */
package ai.garrovio.backend.repositories.gc

interface GarbageCollector<ID> {

    companion object {
        const val GARBAGE_COLLECTION_INDEPENDENT = 9999
        const val GARBAGE_COLLECTION_FIRST_STAGE = 1
        const val GARBAGE_COLLECTION_SECOND_STAGE = 2
        const val GARBAGE_COLLECTION_THIRD_STAGE = 3
        const val GARBAGE_COLLECTION_FOURTH_STAGE = 4
        const val GARBAGE_COLLECTION_FIFTH_STAGE = 5
    }

    fun canCollectGarbage(): Boolean

    /**
     * Defaults to the independent value, 9999, which is above the five numbered stages.
     */
    fun garbageCollectionOrder(): Int {
        return GARBAGE_COLLECTION_INDEPENDENT
    }

    suspend fun markGarbage() {
        // no-op by default
    }

    suspend fun getGarbageIds(): Set<ID>

    suspend fun sweepGarbage()
}
