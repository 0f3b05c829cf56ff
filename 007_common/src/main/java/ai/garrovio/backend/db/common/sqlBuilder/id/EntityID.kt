package ai.garrovio.backend.db.common.sqlBuilder.id

import ai.garrovio.backend.db.common.sqlBuilder.Table

/** The id [value] of a row of [table]. */
data class EntityID(val value: Any, val table: Table)

/** Makes the [EntityID]s read from id columns. */
object EntityIDFunctionProvider {
    fun createEntityID(value: Comparable<Any>, table: Table): EntityID = EntityID(value, table)
}
