/*
 * Describes a date column whose SQL type name and value conversions to and from the database, and
 * to SQL text, are delegated to the database dialect's data type provider.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

import java.time.LocalDate

class DateColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Date, nullable) {

    override fun sqlType(db: Database): String {
        return db.dialect.dataTypeProvider.dateType()
    }

    /**
     * The optional flow settings are passed to the provider unchanged.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): LocalDate {
        return db.dialect.dataTypeProvider.dateValueFromDB(value, dataFlowParams)
    }

    override fun setNullable(newNullable: Boolean): ColumnType {
        // Returns a new instance rather than changing this one, since nullable is immutable.
        return DateColumnType(newNullable)
    }

    override fun notNullValueToDB(value: Any, db: Database): Any {
        return db.dialect.dataTypeProvider.dateValueToDB(value)
    }

    override fun nonNullValueToString(value: Any, db: Database): String {
        return db.dialect.dataTypeProvider.dateValueToString(value)
    }

    override fun equals(other: Any?): Boolean {
        // Equality depends only on nullability, so any two non-nullable date columns are equal.
        return other is DateColumnType && other.nullable == nullable
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + nullable.hashCode()
        return result
    }
}
