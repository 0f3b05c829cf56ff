/*
 * Describes a fixed DECIMAL(precision, scale) column. The SQL type is built directly from the two
 * fields rather than taken from the dialect. Every value read back is brought to the declared
 * scale. Instances are immutable, so setNullable copies precision and scale into a new object.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Represents the column type for storing decimal numbers.
 */
class DecimalColumnType(
    val precision: Int,
    val scale: Int,
    override val nullable: Boolean = false
) : ColumnType(PrimitiveType.Integer, nullable) {
    override fun sqlType(db: Database): String {
        return "DECIMAL($precision, $scale)"
    }

    override fun valueFromDB(
        db: Database,
        value: Any,
        dataFlowParams: FlowSettings?
    ): BigDecimal {
        // Accepts BigDecimal, Double, Float, Long and Int. Any other type, including String, fails
        // with IllegalStateException. Double and Float are converted through their decimal string
        // form.
        val decimal = when (value) {
            is BigDecimal -> value
            is Double -> value.toBigDecimal()
            is Float -> value.toBigDecimal()
            is Long -> value.toBigDecimal()
            is Int -> value.toBigDecimal()
            else -> error("Unexpected value of type Double: $value of ${value::class.qualifiedName}")
        }

        // HALF_EVEN rounds ties to the even digit. With scale 2, 1.005 becomes 1.00, 1.015 becomes
        // 1.02, and a value with fewer digits is padded, so 3 becomes 3.00.
        return decimal.setScale(scale, RoundingMode.HALF_EVEN)
    }

    override fun equals(other: Any?): Boolean {
        return other is DecimalColumnType && other.precision == precision
                && other.scale == scale && other.nullable == nullable
    }

    override fun setNullable(newNullable: Boolean): ColumnType {
        return DecimalColumnType(precision, scale, newNullable)
    }

    /**
     * Leaves out nullable, so two types that differ only in that flag share a hash. They still
     * compare unequal, which the hash contract allows.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + precision
        result = 31 * result + scale
        return result
    }
}
