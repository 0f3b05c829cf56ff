/*
 * A SizedIterable that never yields an element and acts as its own iterator. Count is zero, empty
 * is true, and limit, orderBy and copy all return this same stateless instance.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.core.graph.introspection.kind.enums.SortKind

class EmptySizedIterable<T> : SizedIterable<T>, Iterator<T> {
    override fun count(): Long = 0

    override fun limit(n: Int, offset: Long): SizedIterable<T> {
        return this
    }

    override fun empty(): Boolean {
        return true
    }

    override fun iterator(): Iterator<T> {
        return this
    }

    /**
     * hasNext always returns false, so a caller that checks it first never reaches this throw.
     */
    override fun next(): T {
        throw UnsupportedOperationException()
    }

    override fun hasNext() = false

    override fun copy(): SizedIterable<T> = this

    override fun orderBy(vararg order: Pair<out Expression, SortKind>): SizedIterable<T> = this
}
