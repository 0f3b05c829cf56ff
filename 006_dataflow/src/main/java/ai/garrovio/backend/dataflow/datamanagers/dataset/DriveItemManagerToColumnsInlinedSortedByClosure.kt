/*
 * Orders pairs by their Int first element only, ignoring the second, so (3, x) and (3, y) compare
 * equal.
 */
package ai.garrovio.backend.dataflow.datamanagers.dataset

class DriveItemManagerToColumnsInlinedSortedByClosure<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>) = compareValues(a.first, b.first)
}
