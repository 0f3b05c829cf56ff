/*
 * Declares the engine_specific_format_templates table, keyed by template_id and holding
 * real_template_string, with both columns declared at length 1048575 rather than the 256 used by
 * the format table.
 */
package ai.garrovio.backend.db.common.expressions

import ai.garrovio.backend.db.common.sqlBuilder.Column
import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.core.graph.introspection.kind.enums.TableType

object DTFormatTemplateTable : Table(DBUnitPath(name = "engine_specific_format_templates", type = TableType.TABLE)) {
    var templateId: Column = entityId(varchar("template_id", 1048575))
    var realTemplate: Column = varchar("real_template_string", 1048575)
}
