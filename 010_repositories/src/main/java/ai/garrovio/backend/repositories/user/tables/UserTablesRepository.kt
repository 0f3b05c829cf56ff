package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.repositories.Repository
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.core.graph.node.Node

/** The database tables made for users' data: job run results, design run results and artefacts. */
interface UserTablesRepository : Repository<UserTableInfo> {
    suspend fun getOrNull(id: UserTableId): UserTableInfo?

    suspend fun createUserTable(userTableInfo: UserTableInfo): UserTableInfo

    suspend fun createItems(items: List<UserTableInfo>): Map<UserTableId, UserTableId>

    /** The table of the [kind] that the owner [ownerId] made, if there is one. */
    suspend fun getArtefactUserTable(ownerId: String, kind: UserTableKind): UserTableInfo?

    /** The repository that keeps the tables of the embedded database ([isEmbeddedDB]) or of the others. */
    suspend fun getRightUserRepository(isEmbeddedDB: Boolean): UserTablesRepository

    /**
     * The table of the [kind] that [ownerId] keeps, made with [physicalTableSchema] where [tableCreationConfig]
     * says when it has none of that schema yet; with it, whether it existed already.
     */
    suspend fun createOrGetTable(
        ownerId: String,
        kind: UserTableKind,
        physicalTableSchema: PhysicalTableSchema,
        tableCreationConfig: TableCreationConfig,
    ): Pair<UserTableInfo, Boolean> {
        getArtefactUserTable(ownerId, kind)
            ?.takeIf { !it.isDeleted && it.schema == physicalTableSchema }
            ?.let { return it to true }
        val created = createUserTable(
            UserTableInfo(
                id = UserTableId(0),
                kind = kind,
                ownerId = ownerId,
                schemaName = tableCreationConfig.schemaToUse.orEmpty(),
                catalogName = tableCreationConfig.catalogToUse,
                tableType = tableCreationConfig.tableType,
                connectorId = tableCreationConfig.connectorId,
                isDeleted = false,
                schema = physicalTableSchema,
                permissions = tableCreationConfig.permissions,
            )
        )
        return created to false
    }

    /** The table [userTableId], as the node [node] names it. */
    suspend fun getPhysicalTable(userTableId: UserTableId, node: Node?): PhysicalTable =
        requireNotNull(getOrNull(userTableId)) { "User table ${userTableId.id} was not found" }.toPhysicalTable(node)

    /** The artefact table of the owner [ownerId], as the node [node] names it. */
    suspend fun getArtefactPhysicalTable(ownerId: String, node: Node?): PhysicalTable =
        requireNotNull(getArtefactUserTable(ownerId, UserTableKind.ArtefactTable)) { "No artefact table of $ownerId" }
            .toPhysicalTable(node)
}
