/*
 * Sorts drive items newest first by comparing b's updatedAt with a's. Because compareValues ranks
 * null lowest, items with a null timestamp come last.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemInfo
import kotlin.comparisons.compareValues

class DriveItemsRepositoryFSGetRecentInlinedSortedByDescendingClosure<T> : Comparator<DriveItemInfo> {
    override fun compare(a: DriveItemInfo, b: DriveItemInfo): Int {
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
