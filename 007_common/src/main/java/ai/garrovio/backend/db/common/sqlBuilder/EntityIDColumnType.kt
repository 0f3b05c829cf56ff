/*
 * Wraps an existing id column. Keys are written to the database as raw values and come back as
 * EntityID objects tied to that column's table. SQL type, writes and string rendering delegate to
 * the id column's own type, after unwrapping any EntityID. Reads go the other way through
 * EntityIDFunctionProvider. The primitive type passed to the base class is copied from the id
 * column.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.db.common.sqlBuilder.id.EntityID
import ai.garrovio.backend.db.common.sqlBuilder.id.EntityIDFunctionProvider
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * Column for storing entity identities that are backed by regular RDBMS columns.
 */
internal class EntityIDColumnType(
    val idColumn: Column,
    override val nullable: Boolean = false
) : ColumnType(idColumn.columnType.type, nullable) {

    override fun sqlType(db: Database): String = idColumn.columnType.sqlType(db)

    override fun notNullValueToDB(value: Any, db: Database): Any =
        idColumn.columnType.notNullValueToDB(if (value is EntityID) value.value else value, db)

    override fun nonNullValueToString(value: Any, db: Database): String =
        idColumn.columnType.nonNullValueToString(if (value is EntityID) value.value else value, db)

    /**
     * A value that is already an EntityID is unwrapped, and a raw value is converted by the id
     * column's type. Either way the result is rewrapped, so the caller always gets an EntityID
     * bound to idColumn.table.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): EntityID {
        val unwrappedValue =
            if (value is EntityID) {
                value.value
            } else {
                idColumn.columnType.valueFromDB(db, value)
            }

        // The cast is checked only against Comparable at runtime, so a converted key that is not
        // Comparable fails here with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return EntityIDFunctionProvider.createEntityID(unwrappedValue as Comparable<Any>, idColumn.table)
    }

    override fun equals(other: Any?): Boolean {
        return other is EntityIDColumnType && other.idColumn == idColumn && other.nullable == nullable
    }

    /**
     * nullable is left out of the hash, so both variants of the same id column hash alike while
     * equals still tells them apart.
     */
    override fun hashCode(): Int {
        return super.hashCode() * 31 + idColumn.hashCode()
    }

    override fun setNullable(newNullable: Boolean): ColumnType {
        return EntityIDColumnType(idColumn, newNullable)
    }
}
