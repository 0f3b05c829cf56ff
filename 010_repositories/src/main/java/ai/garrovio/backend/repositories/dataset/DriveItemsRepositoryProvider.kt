/*
 * Implements DriveItemsRepository by passing every call, with its arguments unchanged, into the
 * inherited suspendServiceCall of AppIdRepositoryRemoteAwareProvider. The base is built from a
 * sync-server sentinel, a filesystem-backed local repository and a client-backed remote
 * repository. None of the methods adds logic of its own. Any choice between the local and remote
 * repository is left to that inherited helper.
 */
package ai.garrovio.backend.repositories.dataset

import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.backend.repositories.provider.AppIdRepositoryRemoteAwareProvider
import ai.garrovio.core.graph.dataimage.DataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.sentinel.services.sync.SyncServerSentinel
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId

/**
 * The type arguments bind the base provider to DriveItemId keys, DriveItemInfo values and the
 * DriveItemsRepository interface, which is the same interface this class implements.
 */
class DriveItemsRepositoryProvider(
    syncServerSentinel: SyncServerSentinel,
    localRepository: DriveItemsRepositoryFS,
    remoteRepository: DriveItemsRepositoryClient,
): AppIdRepositoryRemoteAwareProvider<DriveItemId, DriveItemInfo, DriveItemsRepository>(
    syncServerSentinel,
    localRepository,
    remoteRepository,
), DriveItemsRepository {
    
    /**
     * Inside each block, the unqualified call must resolve on the block's receiver. Without a
     * receiver, it would resolve to this override and recurse.
     */
    override suspend fun getRecent() = suspendServiceCall { getRecent() }
    
    override suspend fun getNextDataImageId() = suspendServiceCall { getNextDataImageId() }
    
    override suspend fun create(dto: DriveItemCreateDTO) = suspendServiceCall { create(dto) }
    
    override suspend fun createItem(driveItem: DriveItemInfo) = suspendServiceCall { createItem(driveItem) }
    
    override suspend fun createItems(items: List<DriveItemInfo>) = suspendServiceCall { createItems(items) }
    
    override suspend fun createDatasetIfNotExists(dto: DriveItemCreateDTO) = suspendServiceCall { createDatasetIfNotExists(dto) }
    
    override suspend fun sampleWarningNotified(id: DriveItemId, notifiedAboutFileSize: Boolean)
        = suspendServiceCall { sampleWarningNotified(id, notifiedAboutFileSize) }
    
    override suspend fun replaceDataImage(id: DriveItemId, dataImage: DataImage) = suspendServiceCall { replaceDataImage(id, dataImage) }
    
    override suspend fun update(id: DriveItemId, updatedDriveItem: DriveItemInfo) = suspendServiceCall { update(id, updatedDriveItem) }
    
    override suspend fun getByDataImageIdOrNull(dataImageId: DataImageId) = suspendServiceCall { getByDataImageIdOrNull(dataImageId) }
    
    /**
     * A null ownerNodeId is forwarded as is.
     */
    override suspend fun createFileDataImage(fileDataImage: FileDataImage, ownerNodeId: NodeId?)
        = suspendServiceCall { createFileDataImage(fileDataImage, ownerNodeId) }
    
    override suspend fun updateByDataImage(dataImage: DataImage) = suspendServiceCall { updateByDataImage(dataImage) }
    
    override suspend fun deleteByDataImageId(dataImageId: DataImageId) = suspendServiceCall { deleteByDataImageId(dataImageId) }
    
    /**
     * Expression bodies take their return types from suspendServiceCall, so each one must match
     * the interface's declared return type for the override to compile.
     */
    override suspend fun deleteIfNotUsed(id: DriveItemId) = suspendServiceCall { deleteIfNotUsed(id) }
    
}
