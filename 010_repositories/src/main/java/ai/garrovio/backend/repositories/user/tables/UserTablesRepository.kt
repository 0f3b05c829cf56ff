package ai.garrovio.backend.repositories.user.tables

import ai.garrovio.backend.repositories.Repository

/** The database tables made for users' data: job run results, design run results and artefacts. */
interface UserTablesRepository : Repository<UserTableInfo> {
    suspend fun getOrNull(id: UserTableId): UserTableInfo?

    suspend fun createUserTable(userTableInfo: UserTableInfo): UserTableInfo

    suspend fun createItems(items: List<UserTableInfo>): Map<UserTableId, UserTableId>

    /** The table of the [kind] that the owner [ownerId] made, if there is one. */
    suspend fun getArtefactUserTable(ownerId: String, kind: UserTableKind): UserTableInfo?

    /** The repository that keeps the tables of the embedded database ([isEmbeddedDB]) or of the others. */
    suspend fun getRightUserRepository(isEmbeddedDB: Boolean): UserTablesRepository
}
