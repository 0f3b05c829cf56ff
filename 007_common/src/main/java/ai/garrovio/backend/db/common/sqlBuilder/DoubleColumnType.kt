/*
 * Double-precision column type. Its SQL name comes from the dialect's data type provider, while
 * conversion of values read from the database is done here. Instances carry only the nullable
 * flag, so setNullable builds a new one and equality compares just the class and that flag.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

/**
 * Represents the column type for storing floating-point numbers with double precision.
 */
class DoubleColumnType(override val nullable: Boolean = false) :
    ColumnType(PrimitiveType.Float, nullable) {
    override fun sqlType(db: Database): String {
        return db.dialect.dataTypeProvider.doubleType()
    }

    override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Double =
        when (value) {
            is Double -> value
            is Number -> value.toDouble()
            is String -> value.toDouble()
            else -> error("Unexpected value of type Double: $value of ${value::class.qualifiedName}")
        }

    override fun setNullable(newNullable: Boolean): ColumnType {
        return DoubleColumnType(newNullable)
    }

    override fun equals(other: Any?): Boolean {
        return other is DoubleColumnType && other.nullable == nullable
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + nullable.hashCode()
        return result
    }

}
