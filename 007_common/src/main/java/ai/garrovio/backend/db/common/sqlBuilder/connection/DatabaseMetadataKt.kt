/*
 * Helpers that step a JDBC ResultSet forward with next(), then map, filter or count its rows and
 * close it once done; each body lambda reads the current row.
 */
@file:JvmName("DatabaseMetadataKt")

package ai.garrovio.backend.db.common.sqlBuilder.connection

import java.sql.ResultSet

inline fun <T> ResultSet.toList(body: ResultSet.() -> T): List<T> {
    val list = ArrayList<T>(128)
    while (next()) {
        list.add(body())
    }
    close()
    return list
}

inline fun <T : Any> ResultSet.toListNotNull(body: ResultSet.() -> T?): List<T> {
    val list = ArrayList<T>()
    while (next()) {
        body()?.let(list::add)
    }
    close()
    return list
}

/**
 * Reads at most the first row, then closes even if more rows remain.
 */
inline fun <T> ResultSet.firstOrNull(body: ResultSet.() -> T): T? {
    val result = if (next()) body() else null
    close()
    return result
}

fun ResultSet.count(): Int {
    var count = 0
    while (next()) {
        count += 1
    }
    close()
    return count
}
