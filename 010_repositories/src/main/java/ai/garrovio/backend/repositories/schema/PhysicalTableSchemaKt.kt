/*
 * Turns field descriptions into physical table schemas and gives every column a stored name. Meta
 * columns from MetaColumnUtils come first under their own names. An optional integer SYSTEM_ROW_ID
 * column follows. The supplied fields come last, renamed COL0, COL1 and so on by their position in
 * the list. The two LogicalTableSchema extension properties call buildPhysicalSchema on the
 * logical schema's preview fields, so they decide which columns a table gets and how they are
 * numbered.
 */
@file:JvmName("PhysicalTableSchemaKt")

package ai.garrovio.backend.repositories.schema

import ai.garrovio.backend.db.common.sqlBuilder.MetaColumnUtils
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.graph.field.CompiledField

/**
 * With addMeta false and fields [a, b], the default yields SYSTEM_ROW_ID, then a as COL0 and b as
 * COL1. The COL numbering starts at zero whether or not meta or row id columns come before it.
 */
fun buildPhysicalSchema(fields: List<FieldInfo>, addMeta: Boolean, addSystemRowIdExplicitly: Boolean = true): PhysicalTableSchema {
    val physicalFields =
        buildList<PhysicalTableField>(
            capacity = MetaColumnUtils.getMetaColumnsSize(addMeta) + fields.size
        ) {
            if (addMeta) {
                for ((fieldName, fieldType) in MetaColumnUtils.metaColumns) {
                    add(
                        PhysicalTableField(
                            name = fieldName,
                            systemName = fieldName,
                            type = fieldType,
                            isPreviewOnly = false
                        )
                    )
                }
            }

            if (addSystemRowIdExplicitly) {
                add(
                    PhysicalTableField(
                        name = "SYSTEM_ROW_ID",
                        systemName = "SYSTEM_ROW_ID",
                        type = PrimitiveType.Integer,
                        isPreviewOnly = false
                    )
                )
            }

            for ((i, field) in fields.withIndex()) {
                add(
                    PhysicalTableField(
                        name = field.name,
                        systemName = "COL${i}",
                        type = field.type,
                        isPreviewOnly = field.isPreviewOnly
                    )
                )
            }
        }
    return PhysicalTableSchema(physicalFields)
}
/**
 * Same layout as buildPhysicalSchema, but it never adds SYSTEM_ROW_ID and marks every field as not
 * preview only.
 */
fun buildCompiledPhysicalSchema(fields: List<CompiledField>, addMeta: Boolean): PhysicalTableSchema {
    val physicalFields =
        buildList<PhysicalTableField>(
            capacity = MetaColumnUtils.getMetaColumnsSize(addMeta) + fields.size
        ) {
            if (addMeta) {
                for ((fieldName, fieldType) in MetaColumnUtils.metaColumns) {
                    add(
                        PhysicalTableField(
                            name = fieldName,
                            systemName = fieldName,
                            type = fieldType,
                            isPreviewOnly = false
                        )
                    )
                }
            }

            for ((i, field) in fields.withIndex()) {
                add(
                    PhysicalTableField(
                        name = field.name,
                        systemName = "COL${i}",
                        type = field.type,
                        isPreviewOnly = false
                    )
                )
            }
        }
    return PhysicalTableSchema(physicalFields)
}


/**
 * Includes meta columns and, through the default argument, SYSTEM_ROW_ID.
 */
val LogicalTableSchema.previewPhysicalTableSchema: PhysicalTableSchema
    get() = buildPhysicalSchema(this.previewFields, addMeta = true)

/**
 * Preview-only fields are dropped before numbering. For preview fields [a, p, b] with p preview
 * only, b becomes COL1 here but COL2 in previewPhysicalTableSchema.
 */
val LogicalTableSchema.nonPreviewPhysicalTableSchema: PhysicalTableSchema
    get() = buildPhysicalSchema(this.previewFields.filter { !it.isPreviewOnly }, addMeta = false, addSystemRowIdExplicitly = false)
