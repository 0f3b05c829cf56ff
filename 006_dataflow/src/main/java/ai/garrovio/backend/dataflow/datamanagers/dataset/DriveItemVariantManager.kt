/*
 * Manages the variants stored on a drive item, each operation reading the whole item from the
 * repository, building a modified copy and writing it back through update, whose result is
 * returned. Each call is a separate read, modify and write, with the repository as the only shared
 * state. Creating and duplicating both append a variant whose id is one above the current highest
 * and make it the current variant. Deleting falls back to the default variant when the current one
 * is removed.
 */
package ai.garrovio.backend.dataflow.datamanagers.dataset

import ai.garrovio.api.types.datasets.DatasetVariant
import ai.garrovio.api.types.datasets.DriveItemCreateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemDuplicateVariantDTO
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemUpdateVariantDTO
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.tools.tools.NameUtils
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.VariantId

class DriveItemVariantManager(
    private val driveItemsRepository: DriveItemsRepository
) {
    suspend fun setDriveItemCurrentVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo {
        val dataset = driveItemsRepository.get(driveItemId)
        val newDataset = dataset.copy(
            currentVariantId = variantId
        )
        return driveItemsRepository.update(driveItemId, newDataset)
    }

    suspend fun createDriveItemVariant(dto: DriveItemCreateVariantDTO): DriveItemInfo {
        val dataset = driveItemsRepository.get(dto.driveItemId)
        val usedVariantNames = dataset.variants.map { it.name }
        val usedIndexes = NameUtils.getUsedIndexes(usedVariantNames.toSet(), dto.name)
        // When NameUtils reports no used indexes the requested name is kept; otherwise the last
        // reported index plus one is appended after a space, so a last index of 2 with name
        // "Sales" gives "Sales 3".
        val nextVariantName = if (usedIndexes.isEmpty()) dto.name else "${dto.name} ${usedIndexes.last() + 1}"
        // The new id is the highest numeric id plus one, so ids 1, 2 and 5 give 6; maxOf throws on
        // an empty variant list.
        val nextVariant = DatasetVariant.create(
            id = VariantId(dataset.variants.maxOf { it.id.id } + 1),
            name = nextVariantName,
            views = dto.views
        )
        val newDataset = dataset.copy(
            variants = dataset.variants + nextVariant,
            currentVariantId = nextVariant.id,
        )
        return driveItemsRepository.update(dto.driveItemId, newDataset)
    }

    suspend fun duplicateDriveItemVariant(dto: DriveItemDuplicateVariantDTO): DriveItemInfo {
        val dataset = driveItemsRepository.get(dto.driveItemId)
        // first throws NoSuchElementException when no variant has the requested id.
        val originalVariant = dataset.variants.first { it.id == dto.variantId }
        val newVariantId = VariantId(dataset.variants.maxOf { it.id.id } + 1)
        val newVariant = DatasetVariant.create(
            id = newVariantId,
            name = "Copy of ${originalVariant.name}",
            views = originalVariant.views
        )
        val newVariants = dataset.variants + newVariant
        val newDataset = dataset.copy(
            variants = newVariants,
            currentVariantId = newVariantId,
        )
        return driveItemsRepository.update(dto.driveItemId, newDataset)
    }

    suspend fun updateDriveItemVariant(dto: DriveItemUpdateVariantDTO): DriveItemInfo {
        val dataset = driveItemsRepository.get(dto.driveItemId)
        // Only the matching variant changes, and null fields in the DTO keep their existing
        // values; an unknown id leaves the list as it was.
        val newVariants = dataset.variants.map {
            if (it.id == dto.variantId) {
                it.copy(
                    name = dto.name ?: it.name,
                    views = dto.views ?: it.views,
                )
            } else it
        }
        val newDataset = dataset.copy(
            variants = newVariants,
        )
        return driveItemsRepository.update(dto.driveItemId, newDataset)
    }

    suspend fun deleteDriveItemVariant(driveItemId: DriveItemId, variantId: VariantId): DriveItemInfo {
        val dataset = driveItemsRepository.get(driveItemId)
        // check throws IllegalStateException, so the default variant can never be removed.
        check(variantId != DatasetVariant.defaultVariant.id) { "Can't delete original dataset" }
        // If the removed variant was current, the current id resets to the default; an id not in
        // the list leaves the variants unchanged.
        val newDataset = dataset.copy(
            variants = dataset.variants.filter { it.id != variantId },
            currentVariantId = if (dataset.currentVariantId == variantId) DatasetVariant.defaultVariant.id else dataset.currentVariantId,
        )
        return driveItemsRepository.update(driveItemId, newDataset)
    }

}
