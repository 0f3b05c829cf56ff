/*
 * Describes a date-time column. The SQL type name and every read, write and string conversion are
 * handed to the dialect's data type provider on the given Database. The class itself holds only
 * the nullable flag. setNullable returns a new instance instead of changing this one, and equality
 * depends only on the class and that flag.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.sql.ResultSet
import java.time.ZonedDateTime

internal class DateTimeColumnType(
    override val nullable: Boolean = false
) : ColumnType(PrimitiveType.DateTime, nullable) {
    override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.dateTimeType()

    /**
     * The flow settings are passed on unchanged, so the provider alone decides how the stored
     * value becomes a ZonedDateTime.
     */
    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): ZonedDateTime {
        return db.dialect.dataTypeProvider.dtValueFromDB(value, dataFlowParams)
    }

    override fun setNullable(newNullable: Boolean): ColumnType {
        return DateTimeColumnType(newNullable)
    }

    override fun notNullValueToDB(value: Any, db: Database): Any {
        return db.dialect.dataTypeProvider.dtValueToDB(value)
    }

    override fun readObject(db: Database, rs: ResultSet, index: Int): Any? {
        return db.dialect.dataTypeProvider.readDt(rs, index)
    }

    override fun nonNullValueToString(value: Any, db: Database): String {
        return db.dialect.dataTypeProvider.dtValueToString(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is DateTimeColumnType && other.nullable == nullable
    }

    /**
     * Mixes the flag into the base hash, so the nullable and non-null variants usually hash
     * differently, matching equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + nullable.hashCode()
        return result
    }

}
