/*
 * Walks a JDBC ResultSet as ResultRow values. It caches the result of rs.next() in hasNext, so
 * repeated checks don't skip rows, and it closes the ResultSet once the rows run out.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database

import java.sql.ResultSet
import java.util.NoSuchElementException

class ResultIterator internal constructor(private val db: Database, private val rs: ResultSet, private val fields: List<Expression>) : Iterator<ResultRow> {
    private var hasNext: Boolean? = null

    override fun next(): ResultRow {
        // Calling next() without checking first still advances the cursor exactly once.
        if (hasNext == null) hasNext()
        if (hasNext == false) throw NoSuchElementException()
        // Clearing the cache lets the next hasNext() call move to the following row.
        hasNext = null
        return ResultRow.create(db, rs, fields)
    }

    override fun hasNext(): Boolean {
        if (rs.isClosed) return false

        if (hasNext == null) {
            hasNext = rs.next()
        }
        if (hasNext == false) {
            rs.close()
        }
        return requireNotNull(hasNext) { "Has next value has been changed after check" }
    }
}
