/*
 * Time column type that hands every dialect-specific step to the database's data type provider:
 * the SQL type name, reading from a ResultSet, turning a read value into OffsetTime, rendering a
 * literal and converting a value for writing. The class itself holds only nullability, which is
 * also the sole basis for equality.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

import java.sql.ResultSet
import java.time.OffsetTime

class TimeColumnType(override val nullable: Boolean = false): ColumnType(PrimitiveType.Time as FieldType, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.timeType()

    override fun readObject(db: Database, rs: ResultSet, index: Int): Any? =
        db.dialect.dataTypeProvider.readTime(rs, index)

    /**
     * dataFlowParams may be null and is passed to the provider unchanged.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): OffsetTime =
        db.dialect.dataTypeProvider.timeValueFromDB(value, dataFlowParams)

    override fun nonNullValueToString(value: Any, db: Database): String =
        db.dialect.dataTypeProvider.timeValueWithTimezoneToString(value)

    override fun notNullValueToDB(value: Any, db: Database): Any =
        db.dialect.dataTypeProvider.timeValueWithTimezoneToDB(value)

    /**
     * Returns a new instance because nullable cannot be changed after construction.
     */
    override fun setNullable(newNullable: Boolean): ColumnType = TimeColumnType(newNullable)

    /**
     * Any two instances with the same nullability are equal.
     */
    override fun equals(other: Any?): Boolean = other is TimeColumnType && other.nullable == nullable

    /**
     * Mixes the parent hash with nullable, using the same field as equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + nullable.hashCode()
        return result
    }
}
