/*
 * Models a stored user table record with permissions and turns it into database definitions.
 * dbUnitPath gives the address of its system table, and toPhysicalTable builds two table
 * definitions through TableManager.toTable that differ only in their field lists.
 */
package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.db.common.sqlBuilder.DBUnitPath
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.introspection.kind.enums.TableType
import ai.garrovio.core.graph.node.Node
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.ConnectorIdSerializer
import kotlinx.serialization.Serializable

@Serializable
data class UserTableInfo(
    override val id: UserTableId,
    val kind: UserTableKind,
    val ownerId: String,
    val schemaName: String,
    val catalogName: String?,
    val tableType: TableType,
    @Serializable(with = ConnectorIdSerializer::class)
    val connectorId: ConnectorId?,
    var isDeleted: Boolean,
    var schema: PhysicalTableSchema,

    override val permissions: Permissions? = null,
) : InfoWithPermissions<UserTableId> {

    /**
     * Only the id changes; every other field, including the mutable isDeleted and schema, is
     * carried into the copy.
     */
    override fun withId(id: Int) = copy(id = UserTableId(id))

    /**
     * Empty schemaName or catalogName become null, so an empty schemaName "" leaves the path
     * without a schema qualifier.
     */
    val dbUnitPath: DBUnitPath
        get() = DBUnitPath(
            kind.systemTableName(ownerId, id.id, tableType),
            schemaName.takeIf { it.isNotEmpty() },
            catalogName?.takeIf { it.isNotEmpty() },
            type = tableType,
        )

    fun toPhysicalTable(node: Node?): PhysicalTable {
        // schema is a var, so it is read once here; both tables and the returned PhysicalTable
        // then share the same schema.
        val physicalTableSchema = schema
        val physicalId = id.id
        // One creation config, with the optional node applied, is shared by both tables.
        val tableCreationConfig = TableCreationConfig(schemaName, catalogName, permissions = permissions).withNode(node)
        val table = toTable(physicalId, physicalTableSchema, tableCreationConfig)
        // This second table keeps only the schema's nonPreviewFields.
        val tableWithoutPreviewFields = toTable(
            physicalId,
            PhysicalTableSchema(physicalTableSchema.nonPreviewFields),
            tableCreationConfig
        )
        return PhysicalTable(table = table, tableWithoutPreviewFields = tableWithoutPreviewFields, physicalTableSchema = physicalTableSchema)
    }

    private fun toTable(physicalId: Int, physicalTableSchema: PhysicalTableSchema, tableCreationConfig: TableCreationConfig): Table {
        return TableManager.toTable(kind, physicalId, ownerId, physicalTableSchema, tableType, tableCreationConfig)
    }

}
