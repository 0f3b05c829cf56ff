package ai.garrovio.backend.db.common.sqlBuilder

import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.expression.PrimitiveType

/**
 * The columns that draft tables hold before the user's columns: whether the row is removed (drafts keep the
 * rows a node filters out, flagged), then the row number `SYSTEM_ROW_ID`.
 */
object MetaColumnUtils {
    val metaColumns: List<Pair<String, FieldType>> = listOf("IS_ROW_DELETED" to PrimitiveType.Boolean)

    val metaColumnsNames: Set<String> = metaColumns.mapTo(HashSet()) { it.first }

    /** The values of the meta columns for a selected row; [removedRowFlag] tells whether it is removed. */
    fun defaultValues(removedRowFlag: Expression? = null): List<Expression> = listOf(removedRowFlag ?: falseBooleanLiteral)

    /** The number of columns before the user's columns: the meta columns of drafts, and `SYSTEM_ROW_ID`. */
    fun getMetaColumnsSize(isDraft: Boolean): Int = (if (isDraft) metaColumns.size else 0) + 1
}
