/*
 * Orders garbage collectors in ascending garbageCollectionOrder(), so a sort puts the lowest value
 * first, and equal values return 0, so a stable sort keeps their input order.
 */
package ai.garrovio.backend.dimodules

import ai.garrovio.backend.repositories.gc.GarbageCollector

import kotlin.comparisons.compareValues

class AppDataProviderModuleAppRepositoriesMiscLambdaInlinedSortedByClosure0x0x1<T> : Comparator<GarbageCollector<*>> {
    override fun compare(a: GarbageCollector<*>, b: GarbageCollector<*>): Int {
        return compareValues(a.garbageCollectionOrder(), b.garbageCollectionOrder())
    }
}
