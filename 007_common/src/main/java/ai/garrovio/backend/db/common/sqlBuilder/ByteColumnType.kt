/*
 * Declares a byte column whose SQL type name comes from the database dialect and whose values read
 * back from the database become Kotlin Byte values; at the expression level it is treated as an
 * integer.
 */
package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.settings.flow.FlowSettings

class ByteColumnType(override val nullable: Boolean = false) : ColumnType(PrimitiveType.Integer, nullable) {
  override fun sqlType(db: Database): String = db.dialect.dataTypeProvider.byteType()

  /**
   * Bytes pass through, other numbers are narrowed with toByte, strings are parsed and throw on
   * text outside -128..127, and any other type fails.
   */
  override fun valueFromDB(db: Database, value: Any, dataFlowParams: FlowSettings?): Byte =
    when (value) {
      is Byte -> value
      is Number -> value.toByte()
      is String -> value.toByte()
      else -> error("Unexpected value of type Byte: $value of ${value::class.qualifiedName}")
    }

  override fun setNullable(newNullable: Boolean): ColumnType = ByteColumnType(newNullable)

  /**
   * Equality checks only that both are byte columns with the same nullability.
   */
  override fun equals(other: Any?): Boolean = other is ByteColumnType && other.nullable == nullable

  override fun hashCode(): Int {
    return 31 * super.hashCode() + nullable.hashCode()
  }
}
