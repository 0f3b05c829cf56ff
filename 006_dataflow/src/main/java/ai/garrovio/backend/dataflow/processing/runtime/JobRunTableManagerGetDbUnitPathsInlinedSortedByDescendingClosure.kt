/*
 * Comparator that orders UserTableIds by id, descending; the arguments are swapped, so ids 3 and 7
 * sort as 7, 3.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.repositories.user.tables.UserTableId

class JobRunTableManagerGetDbUnitPathsInlinedSortedByDescendingClosure : Comparator<UserTableId> {
    override fun compare(
        a: UserTableId,
        b: UserTableId
    ): Int {
        return compareValues(b.id, a.id)
    }
}
