/*
 * Property reference to Column.columnType; get casts its receiver to Column, so any other receiver
 * throws ClassCastException.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import kotlin.jvm.internal.PropertyReference1Impl

internal object TableCloneWithAutoIncClosure : PropertyReference1Impl(
    Column::class.java,
    "columnType",
    "getColumnType()Lai/garrovio/backend/db/common/sqlBuilder/IColumnType;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as Column).columnType
}
