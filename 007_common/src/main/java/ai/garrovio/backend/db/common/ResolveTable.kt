/*
 * Looks up column expressions by field name, keeping source and target fields in separate maps.
 */
package ai.garrovio.backend.db.common

import ai.garrovio.backend.db.common.sqlBuilder.Expression

class ResolveTable(
    val sourceFieldsMap: Map<String, ResolveItem>,
    val targetFieldsMap: Map<String, ResolveItem> = emptyMap(),
) {

    /**
     * Unknown names give null.
     */
    fun getSourceColumn(name: String): Expression? =
        sourceFieldsMap[name]?.column


    fun getTargetColumn(name: String): Expression? =
        targetFieldsMap[name]?.column


}
