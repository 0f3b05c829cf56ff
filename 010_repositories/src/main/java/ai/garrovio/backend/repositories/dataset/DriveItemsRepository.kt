/*
 * Declares the storage contract for drive items, which are DriveItemInfo records keyed by
 * DriveItemId that also carry data images. It covers lookup, update and delete both by item id and
 * by data image id. Implementations must supply every member except getByDataImageId, which is
 * built on getByDataImageIdOrNull.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemMigrationInfo
import ai.garrovio.backend.repositories.IdRepository
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId

interface DriveItemsRepository : IdRepository<DriveItemId, DriveItemInfo> {
    suspend fun getRecent(): List<DriveItemInfo>
    suspend fun getNextDataImageId(): DataImageId
    suspend fun create(dto: DriveItemCreateDTO): DriveItemInfo
    suspend fun createItem(driveItem: DriveItemInfo): DriveItemInfo
    suspend fun createDatasetIfNotExists(dto: DriveItemCreateDTO): DriveItemInfo
    suspend fun sampleWarningNotified(id: DriveItemId, notifiedAboutFileSize: Boolean)
    suspend fun update(id: DriveItemId, updatedDriveItem: DriveItemInfo): DriveItemInfo
    suspend fun replaceDataImage(id: DriveItemId, dataImage: DataImage): DriveItemInfo
    /**
     * Returns null when no item holds the id, and getByDataImageId below turns that null into an
     * IllegalArgumentException.
     */
    suspend fun getByDataImageIdOrNull(dataImageId: DataImageId): DriveItemInfo?
    suspend fun getByDataImageId(dataImageId: DataImageId): DriveItemInfo =
        getByDataImageIdOrNull(dataImageId) ?: throw IllegalArgumentException("DriveItemInfo dataImageId=$dataImageId was not found")

    /**
     * ownerNodeId defaults to null, so callers may omit it.
     */
    suspend fun createFileDataImage(fileDataImage: FileDataImage, ownerNodeId: NodeId? = null): FileDataImage
    suspend fun updateByDataImage(dataImage: DataImage): DriveItemInfo
    suspend fun deleteByDataImageId(dataImageId: DataImageId)
    suspend fun deleteIfNotUsed(id: DriveItemId)
    /**
     * Results come back as a map keyed by DriveItemId rather than as a list.
     */
    suspend fun createItems(items: List<DriveItemInfo>): Map<DriveItemId, DriveItemMigrationInfo>
}
