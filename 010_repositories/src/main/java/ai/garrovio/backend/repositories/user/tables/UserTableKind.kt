/*
 * Names each kind of user table and builds its physical table name.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.core.graph.introspection.kind.enums.TableType

import kotlin.math.abs

enum class UserTableKind(val tableName: String) {
    SystemTable("SysTbl"),
    DataSourceInstance("DatSrcInst"),
    JobRunTable("JbRnTbl"),
    DesignRunTable("DsgnRnTbl"),
    ArtefactTable("AftTbl"),
    ;

    val isTemporary: Boolean
        get() = this == DesignRunTable

    /**
     * The owner appears only as the absolute value of its hash code: for SystemTable, an owner
     * hashing to -42 with table id 7 gives RBL_SysTbl_<type name>_7_OF_42.
     */
    fun systemTableName(owner: String, userTableId: Int, type: TableType) =
        "RBL_${tableName}_${type.name}_${userTableId}_OF_${abs(owner.hashCode())}"
}
