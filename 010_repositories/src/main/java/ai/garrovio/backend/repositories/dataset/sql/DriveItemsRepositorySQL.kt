/*
 * Stores drive items as JSON rows in a SQL table, with extra columns for update time, data image
 * id and file link id so rows can be looked up and sorted without decoding. Reads filter rows by
 * intersecting the caller's principals with the row's reading permissions. Writes go through the
 * base class's create, update and updateBy helpers, which call the overridden fill to write each
 * row. Most lookups key on the data image id, and new items reuse their own generated id as their
 * data image id.
 */
package ai.garrovio.backend.repositories.dataset.sql

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemMigrationInfo
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.flatten
import ai.garrovio.backend.db.common.utils.readOnlyTransaction
import ai.garrovio.backend.db.postgresql.types.areIntersect
import ai.garrovio.backend.repositories.datasource.filelinks.asSyncFileLinkInfo
import ai.garrovio.backend.repositories.exceptions.NoPermissionsException
import ai.garrovio.backend.repositories.sql.RepositorySqlWithPermissions
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.tools.serializer.format
import ai.garrovio.tools.serializer.parseLocalDateTime
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class DriveItemsRepositorySQL(db: Database, serializer: Json) :
    RepositorySqlWithPermissions<DriveItemId, DriveItemInfo, DriveItemsTable>(
        db, DriveItemsTable, serializer, DriveItemInfo.serializer()
    ) {

    /**
     * Returns at most three readable items, newest updatedAt first; rows whose JSON is null are
     * skipped before decoding.
     */
    fun getRecent(principals: Set<String>): List<DriveItemInfo> = readOnlyTransaction(db) {
        table.selectAll()
            .where { (table.readingPermissions areIntersect principals) }
            .orderBy(table.updatedAt to SortOrder.DESC)
            .limit(3)
            .mapNotNull { it[table.json] }
            .safeDecode(serializer, kSerializer)
    }

    /**
     * Always succeeds; the value is null when no row matches or the caller lacks read access.
     */
    fun getByDataImageIdOrNull(dataImageId: DataImageId, principals: Set<String>): Result<DriveItemInfo?> {
        return getByDataImageIdInt(dataImageId, principals)?.let { Result.success(it) } ?: Result.success(null)
    }

    /**
     * Checks no permissions; singleOrNull yields null both when no row matches and when several
     * rows share the data image id.
     */
    fun getByDataImageIdOrNull(dataImageId: DataImageId): DriveItemInfo? = transaction(db) {
        table.selectAll()
            .where { (table.dataImageId eq dataImageId.id) }
            .mapNotNull { it[table.json] }
            .singleOrNull()
            ?.safeDecode(serializer, kSerializer)
    }

    /**
     * A row must match the data image id and share at least one principal with its reading
     * permissions.
     */
    private fun getByDataImageIdInt(dataImageId: DataImageId, principals: Set<String>): DriveItemInfo? =
        readOnlyTransaction(db) {
            table.selectAll()
                .where { (table.dataImageId eq dataImageId.id) and (table.readingPermissions areIntersect principals) }
                .mapNotNull { it[table.json] }
                .singleOrNull()
                ?.safeDecode(serializer, kSerializer)
        }

    /**
     * Turns a missing or unreadable item into a failed Result carrying IllegalArgumentException
     * instead of null.
     */
    fun getByDataImageId(dataImageId: DataImageId, principals: Set<String>): Result<DriveItemInfo> {
        return getByDataImageIdInt(dataImageId, principals)?.let { Result.success(it) }
            ?: Result.failure(IllegalArgumentException("Drive item for data image ${dataImageId.id} wasn't found"))
    }

    fun replaceDataImage(id: DriveItemId, dataImage: DataImage, principals: Set<String>) =
        updateBy(id, principals) { it.copy(dataImage = dataImage) }

    /**
     * Lookup and delete run in one transaction, and the item must also pass writingAllowed; a
     * missing item gives success(null). Result.map does not catch, so NoPermissionsException
     * propagates out of the transaction.
     */
    fun deleteByDataImageId(dataImageId: DataImageId, principals: Set<String>): Result<DriveItemInfo?> {
        return transaction(db) {
            getByDataImageIdOrNull(dataImageId, principals).map { driveItem ->
                driveItem
                    ?.also {
                        if (it.writingAllowed(principals)) {
                            deleteByInt(it.id.id)
                        } else {
                            throw NoPermissionsException()
                        }
                    }
            }
        }
    }

    /**
     * Updates the drive item that holds the data image of [dto],
     * or creates a new drive item if there is none.
     */
    fun createOrUpdate(dto: DriveItemCreateDTO, principals: Set<String>, userId: String): Result<DriveItemInfo> {
        // One timestamp serves both createdAt and updatedAt of a new item, although fill later
        // resets updatedAt to the moment of writing.
        val now = Time.utcNow().format()
        // The outer Result comes from the lookup and the inner one from update, so flatten merges
        // them into one; an existing item keeps its createdAt and keeps its permissions when
        // dto.permissions is null.
        return getByDataImageIdOrNull(dto.dataImage.id, principals).map {
            if (it != null) {
                val id = it.id
                update(
                    id, it.copy(
                        name = dto.name,
                        ownerNodeId = dto.ownerNodeId,
                        dataImage = dto.dataImage, // Preserve the original id
                        createdAt = it.createdAt,
                        updatedAt = now,
                        permissions = dto.permissions ?: it.permissions
                    ),
                    principals
                )
            } else {
                // The generated row id becomes the data image id too, so for id 42 both
                // DriveItemId and the data image id are 42.
                Result.success(create(userId) { id ->
                    DriveItemInfo(
                        DriveItemId(id),
                        name = dto.name,
                        ownerNodeId = dto.ownerNodeId,
                        dataImage = dto.dataImage.withId(id),
                        createdAt = now,
                        updatedAt = now,
                        permissions = dto.permissions
                    )
                })
            }
        }.flatten()
    }

    /**
     * Reserves an id from the table's sequence, inside a transaction, for use as a data image id.
     */
    fun getNextDataImageId(): DataImageId {
        return transaction(db) { DataImageId(nextId()) }
    }

    /**
     * Adds a row without any permission check or lookup for an existing item.
     */
    fun create(dto: DriveItemCreateDTO, userId: String): DriveItemInfo {
        return create(userId) { id ->
            val now = Time.utcNow().format()
            DriveItemInfo(
                DriveItemId(id),
                name = dto.name,
                ownerNodeId = dto.ownerNodeId,
                dataImage = dto.dataImage.withId(id),
                createdAt = now,
                updatedAt = now,
                permissions = dto.permissions
            )
        }
    }

    fun createDriveItemIfNotExists(
        dto: DriveItemCreateDTO,
        principals: Set<String>,
        userId: String
    ): Result<DriveItemInfo> {
        // Looks up by the main data image id, not dto.dataImage.id, and returns an existing item
        // unchanged.
        return getByDataImageIdOrNull(dto.dataImage.mainDataImage.id, principals).map {
            if (it != null) {
                it
            } else {
                create(dto, userId)
            }
        }
    }

    /**
     * Creates every item in one transaction and maps each old id to the new item and data image
     * ids; duplicate old ids keep only the last entry.
     */
    fun createItems(
        items: List<DriveItemInfo>,
        userId: String
    ): Map<DriveItemId, DriveItemMigrationInfo> = transaction(db) {
        items.associate { item ->
            val createdItem = create(userId) { item.withId(it) }
            item.id to DriveItemMigrationInfo(
                createdItem.id, createdItem.dataImage.id
            )
        }
    }

    /**
     * File data images get their file link converted with asSyncFileLinkInfo; other kinds pass
     * through unchanged.
     */
    private fun getAsSyncItem(dataImage: DataImage): DataImage = when (dataImage) {
        is FileDataImage -> dataImage.copy(
            fileLink = dataImage.fileLink.asSyncFileLinkInfo
        )

        else -> dataImage
    }

    /**
     * Every written row gets a fresh updatedAt and a synced data image before the base class
     * writes the JSON, so the JSON and the extra columns agree.
     */
    override fun fill(stmt: UpdateBuilder<*>, item: DriveItemInfo) {
        val item = item.copy(
            dataImage = getAsSyncItem(item.dataImage),
            updatedAt = Time.utcNow().format()
        )
        super.fill(stmt, item)
        stmt[table.updatedAt] = item.updatedAt.parseLocalDateTime()
        stmt[table.dataImageId] = item.dataImage.id.id
        // Non-file data images leave fileLinkId null.
        stmt.set(table.fileLinkId, (item.dataImage as? FileDataImage)?.fileLink?.id?.id)
    }

    /**
     * Changes only the file size notification flag and maps the update result to the item's id.
     */
    fun sampleWarningNotified(id: DriveItemId, notifiedAboutFileSize: Boolean, principals: Set<String>) =
        updateBy(id, principals) { it.copy(notifiedAboutFileSize = notifiedAboutFileSize) }.map { it.id }

    override fun DriveItemId.toInteger(): Int = id

    /**
     * Pushes the permissions into the nested data image as well, so item and image carry the same
     * permissions.
     */
    override fun withPermissions(item: DriveItemInfo, permissions: Permissions): DriveItemInfo {
        return item.copy(
            dataImage = item.dataImage.withPermission(permissions),
            permissions = permissions
        )
    }
}
