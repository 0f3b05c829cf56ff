/*
 * Holds one column's name, integer type code, nullability and optional size.
 */
package ai.garrovio.backend.db.common.sqlBuilder

data class ColumnMetadata(
    val name: String,
    val type: Int,
    val nullable: Boolean,
    val size: Int?,
)
