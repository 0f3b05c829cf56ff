/*
 * Keeps drive datasets through the file-based base repository and stamps their creation and update
 * times. Datasets are also found by the id of their main data image. These lookups scan the whole
 * list from getAll, so their cost grows with the number of datasets. Migration creates items one
 * at a time through createItem and maps each old id to its new dataset and data image ids.
 * Deletion first checks the flows repository, leaving out deleted flows.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemMigrationInfo
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.repositories.RepositoryFS
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.io.files.Path
import kotlinx.serialization.json.Json

/**
 * The datasets of the drive, one file each in the [folderName] folder. A dataset's data image takes the
 * dataset's id. A dataset is in use while a flow reads it ([flowsRepository]).
 */
class DriveItemsRepositoryFS(
    dbDataPath: Path,
    lifetime: Lifetime,
    serializer: Json,
    private val flowsRepository: FlowsRepository,
) : RepositoryFS<DriveItemId, DriveItemInfo>(lifetime, Path(dbDataPath, folderName), serializer, DriveItemInfo.serializer()),
    DriveItemsRepository {

    companion object {
        const val folderName = "driveItems"
        private const val RECENT_COUNT = 3
    }

    override fun DriveItemId.toInteger(): Int = id

    /**
     * Sorts every dataset with the comparator and keeps at most the first RECENT_COUNT (3); with
     * two datasets, both come back.
     */
    override suspend fun getRecent(): List<DriveItemInfo> =
        getAll().sortedWith(DriveItemsRepositoryFSGetRecentInlinedSortedByDescendingClosure<DriveItemInfo>()).take(RECENT_COUNT)

    /**
     * Only wraps nextId() in a DataImageId; no dataset is created or saved.
     */
    override suspend fun getNextDataImageId(): DataImageId = DataImageId(nextId())

    /**
     * createdAt and updatedAt get the same timestamp, and the data image is given the new dataset
     * id.
     */
    override suspend fun create(dto: DriveItemCreateDTO): DriveItemInfo = createAndSave { id ->
        val now = Time.utcNow().format()
        DriveItemInfo(
            DriveItemId(id),
            name = dto.name,
            ownerNodeId = dto.ownerNodeId,
            dataImage = dto.dataImage.withId(id),
            createdAt = now,
            updatedAt = now,
            permissions = dto.permissions,
        )
    }

    override suspend fun createItem(driveItem: DriveItemInfo): DriveItemInfo = createAndSave { id -> driveItem.withId(id) }

    /**
     * The map is keyed by each incoming item's id, so if two items share an id, both are created
     * but only the later one stays in the result.
     */
    override suspend fun createItems(items: List<DriveItemInfo>): Map<DriveItemId, DriveItemMigrationInfo> =
        items.associate { item ->
            val created = createItem(item)
            item.id to DriveItemMigrationInfo(created.id, created.dataImage.id)
        }

    /**
     * The lookup uses the DTO's main data image id before create gives the image a new id; a found
     * dataset comes back unchanged and nothing is saved.
     */
    override suspend fun createDatasetIfNotExists(dto: DriveItemCreateDTO): DriveItemInfo =
        getByDataImageIdOrNull(dto.dataImage.mainDataImage.id) ?: create(dto)

    /**
     * Calls save directly rather than update, so updatedAt stays as it was.
     */
    override suspend fun sampleWarningNotified(id: DriveItemId, notifiedAboutFileSize: Boolean) {
        save(get(id).copy(notifiedAboutFileSize = notifiedAboutFileSize))
    }

    /**
     * The id argument overrides whatever id updatedDriveItem carries; createdAt is kept from the
     * passed item.
     */
    override suspend fun update(id: DriveItemId, updatedDriveItem: DriveItemInfo): DriveItemInfo =
        save(updatedDriveItem.copy(id = id, updatedAt = Time.utcNow().format()))

    override suspend fun replaceDataImage(id: DriveItemId, dataImage: DataImage): DriveItemInfo =
        update(id, get(id).copy(dataImage = dataImage))

    /**
     * Linear scan; if several datasets share a main data image id, the first one in getAll order
     * wins.
     */
    override suspend fun getByDataImageIdOrNull(dataImageId: DataImageId): DriveItemInfo? =
        getAll().firstOrNull { it.dataImage.mainDataImage.id == dataImageId }

    /**
     * The file data image gets the new dataset id before saving; the saved item's data image is
     * then returned as a file data image.
     */
    override suspend fun createFileDataImage(fileDataImage: FileDataImage, ownerNodeId: NodeId?): FileDataImage =
        createAndSave { id ->
            DriveItemInfo.create(fileDataImage.withId(id), ownerNodeId, Time.utcNow().format()).withId(id)
        }.dataImage.asFileDataImage()

    override suspend fun updateByDataImage(dataImage: DataImage): DriveItemInfo {
        // The dataset is found through the new image's main data image id, so the replacement must
        // keep that id.
        val item = getByDataImageId(dataImage.mainDataImage.id)
        return update(item.id, item.copy(dataImage = dataImage))
    }

    override suspend fun deleteByDataImageId(dataImageId: DataImageId) {
        // A data image id with no dataset is ignored without error.
        getByDataImageIdOrNull(dataImageId)?.let { delete(it.id) }
    }

    /** Deletes the dataset unless a flow reads it. */
    override suspend fun deleteIfNotUsed(id: DriveItemId) {
        // Only source nodes whose data image is a DriveDataImage with this driveItemId count as
        // use; other node kinds are skipped.
        val used = flowsRepository.getAll()
            .filterNot { it.isDeleted }
            .any { flow ->
                flow.graph.allNodes.any { node ->
                    ((node as? SourceNode)?.dataImage as? DriveDataImage)?.driveItemId == id
                }
            }
        if (!used) delete(id)
    }
}
