/*
 * Declares the engine_specific_formats table, which maps a format_id entity key of up to 256
 * characters to its real format string.
 */
package ai.garrovio.backend.db.common.expressions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.core.graph.introspection.kind.enums.TableType

object DTFormatTable : Table(DBUnitPath(name = "engine_specific_formats", type = TableType.TABLE)) {
    var formatId: Column = entityId(varchar("format_id", 256))
    var realFormat: Column = varchar("real_format_string", 256)
}
