/*
 * Pairs a field name with the SQL expression for its column.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Expression

class ResolveItem(
    val name: String,
    val column: Expression,

)
