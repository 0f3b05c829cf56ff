/*
 * Persists file link records through a permission-aware SQL base repository and adds creation
 * helpers. Raw fields are wrapped in a SyncFileLinkInfo with a placeholder id, then the base
 * create supplies the real id through a callback. Batch creation runs in one transaction and maps
 * each incoming id to its new one.
 */
package ai.garrovio.backend.repositories.datasource.filelinks.sql

import ai.garrovio.backend.repositories.datasource.filelinks.syncFilePath
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.SyncFileLinkInfo
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FileLinkId

import kotlinx.serialization.json.Json

import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class FileLinksRepositorySQL(
    db: Database,
    serializer: Json
) : RepositorySqlWithPermissions<FileLinkId, FileLinkInfo, FileLinksTable>(
    db,
    FileLinksTable,
    serializer,
    FileLinkInfo.serializer()
) {

    /**
     * The base repository keys rows by integers, so the wrapped id field is used as is.
     */
    override fun FileLinkId.toInteger() = id

    fun create(
        filePath: String,
        refreshKey: RefreshKey,
        fileSize: Long,
        name: String,
        permissions: Permissions? = null,
        userId: String
    ) = create(
        SyncFileLinkInfo(
            id = FileLinkId.emptyFileLinkId,
            filePath = filePath.syncFilePath,
            refreshKey = refreshKey,
            fileSize = fileSize,
            name = name,
            permissions = permissions
        ), userId = userId
    )

    fun create(item: SyncFileLinkInfo, userId: String) = create(userId) {
        item.withId(newId = it)
    }

    /**
     * Casts to SyncFileLinkInfo, so any other FileLinkInfo subtype passed in throws
     * ClassCastException.
     */
    override fun withPermissions(item: FileLinkInfo, permissions: Permissions): FileLinkInfo = (item as SyncFileLinkInfo).copy(permissions = permissions)


    /**
     * If two items share an input id, associate keeps only the later item's new id in the returned
     * map.
     */
    fun createItems(items: List<FileLinkInfo>, userId: String) = transaction(db) {
        items.associate { item ->
            item.id to create(userId) { item.withId(it) as FileLinkInfo }.id
        }
    }
}
