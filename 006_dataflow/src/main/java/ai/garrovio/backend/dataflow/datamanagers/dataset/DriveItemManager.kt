/*
 * Turns file links into parsed FileDataImage values, keeps unsaved ones in an in-memory preview
 * map, and builds sampled tables for stored drive items and for previews. A typical path goes from
 * a link through parseFile, which stores the image in the map, then to loadSourcePreview for a
 * sample, and then to createDriveItem or commitDataImage, which persist or upload that preview.
 * Most lookups check the preview map before the repository, so an image refreshed in this instance
 * is served ahead of the stored copy. createDriveItem, uploadFileByPreview and
 * uploadFileByPreviewFlow need parseFile to have run first for the same DataImageId, or
 * requireNotNull throws.
 */
package ai.garrovio.backend.dataflow.datamanagers.dataset

import ai.garrovio.api.types.datasets.DatasetVariant
import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.api.types.datasets.DriveItemDescriptor
import ai.garrovio.api.types.datasets.DriveItemInfo
import ai.garrovio.api.types.datasets.DriveItemLoadTableResult
import ai.garrovio.api.types.datasets.DriveItemPreviewData
import ai.garrovio.api.types.datasets.DriveItemReplaceSourceDTO
import ai.garrovio.api.types.datasets.DriveItemTableData
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileLinkInfo
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.FieldInfo
import ai.garrovio.core.table.CellView
import ai.garrovio.core.table.ProvidedCellView
import ai.garrovio.core.table.TableColumn
import ai.garrovio.core.table.TableColumnBuilder
import ai.garrovio.core.table.TableRowMeta
import ai.garrovio.core.table.views.ViewsToApply
import ai.garrovio.dataSources.FileContentRow
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.expressions.onsitecalculations.applyViewFilterBy
import ai.garrovio.expressions.onsitecalculations.applyViewGroupBy
import ai.garrovio.expressions.onsitecalculations.applyViewSortBy
import ai.garrovio.inference.date.sketchValue
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.api.auth.PermissionsDelta
import ai.garrovio.types.api.auth.UiPermissions
import ai.garrovio.types.graph.settings.SampleSettings
import ai.garrovio.types.graph.settings.dataset.DatasetSettingsManager
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.DriveItemId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.io.Source

/**
 * Coordinates the file link repository, the parser, drive item storage, dataset settings and
 * sharing lookups; it holds no state besides the preview map.
 */
class DriveItemManager(
    private val fileLinksRepository: FileLinksRepository,
    private val fileParser: FileParser,
    private val driveItemsRepository: DriveItemsRepository,
    private val settingsManager: DatasetSettingsManager,
    private val shareManager: ShareManager,
) {

    /**
     * Parsing, refreshing and loadTable switch to this dispatcher with withContext, so callers can
     * invoke them from any coroutine context.
     */
    val loadingDriveItemDispatcher: CoroutineDispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK

    /**
     * Entries are added by parseFile, replaced by updateFileDataImage only when already present,
     * and removed by populateDistributionFileLink and dropSourcePreview.
     */
    private val fileDataImagePreviews = mutableMapOf<DataImageId, FileDataImage>()

    /**
     * Gets or creates the link, parses it and immediately stores a drive item named after the
     * parsed image, with no separate preview step.
     */
    suspend fun populateDistributionFileLink(name: String, path: String) {
        val fileInfo = fileLinksRepository.createOrGet(path, name)
        val fileUploadResult = parseFile(fileInfo)
        driveItemsRepository.create(
            DriveItemCreateDTO(
                name = fileUploadResult.name,
                dataImage = fileUploadResult,
            )
        )

        // parseFile put this image in the preview map; once it is persisted the entry is dropped
        // so later reads use the repository copy.
        fileDataImagePreviews.remove(fileUploadResult.id)
    }

    suspend fun downloadFile(fileLink: FileLinkInfo): Source {
        return fileLinksRepository.downloadFile(fileLink)
    }

    /**
     * getOrThrow rethrows a parse failure to the caller. Each call takes a fresh id from the
     * repository, so parsing the same link twice gives two separate preview entries.
     */
    suspend fun parseFile(
        fileLink: FileLinkInfo,
        fileFormat: FileFormat? = null,
    ): FileDataImage {
        return withContext(loadingDriveItemDispatcher) {
            val schemaWithMeta = fileParser.parseFile(fileLink, fileFormat).getOrThrow()
            val id = driveItemsRepository.getNextDataImageId()

            val fileDataImage = FileDataImage(
                id = id,
                fileLink = fileLink,
                fileContent = schemaWithMeta,
            )
            fileDataImagePreviews[id] = fileDataImage
            fileDataImage
        }
    }

    /**
     * The refreshed image goes through updateFileDataImage, which keeps the preview map and any
     * stored drive item with the same data image id in step.
     */
    suspend fun refreshFile(
        fileDataImage: FileDataImage,
    ): FileDataImage {
        return withContext(loadingDriveItemDispatcher) {
            fileParser.refreshFile(fileDataImage)
                .getOrThrow()
                .let {
                    updateFileDataImage(it)
                }
        }
    }

    suspend fun findRecentDriveItems(): List<DriveItemInfo> {
        return driveItemsRepository.getRecent()
    }

    /**
     * Returns null for an unknown id. A load failure does not throw; it yields table data with a
     * null cellView and the message in loadingErrors.
     */
    suspend fun findDriveItemById(driveItemId: DriveItemId, loadPreview: Boolean = false): DriveItemTableData? {
        val driveItemInfo = driveItemsRepository.getOrNull(driveItemId) ?: return null

        // Try to get from previously loaded for this session
        // File previews
        val fileDataImage = fileDataImagePreviews[driveItemInfo.dataImage.id]
            ?: (driveItemInfo.dataImage as FileDataImage)
        val settings = settingsManager.getSettings(driveItemId)

        val loadedTable = try {
            // The variant path runs only when the current variant is not the default and has
            // views; a non-default variant with no views falls back to the plain sampled table.
            if (driveItemInfo.currentVariant.id != DatasetVariant.defaultVariant.id && driveItemInfo.currentVariant.views.isNotEmpty()) {
                val variantViews = driveItemInfo.currentVariant.views
                loadVariantTable(variantViews, fileDataImage, settings.sampleSettings, loadPreview)
            } else {
                loadTable(fileDataImage, settings.sampleSettings, loadPreview)
            }
        } catch (e: Exception) {
            // The error reaches the caller only through loadingErrors; no originalCellView or
            // variantRowsCount is set on this path.
            logger.error(e) { "Error while loading rows: $e" }

            return DriveItemTableData(
                name = driveItemInfo.name,
                fileDataImage = fileDataImage,
                cellView = null,
                notifiedAboutSampleWarning = driveItemInfo.notifiedAboutFileSize,
                settings = settings,
                variants = driveItemInfo.variants,
                currentVariantId = driveItemInfo.currentVariantId,
                loadingErrors = listOf("Error while loading rows: $e"),
                isPreview = loadPreview
            )
        }

        return DriveItemTableData(
            name = driveItemInfo.name,
            fileDataImage = fileDataImage,
            cellView = loadedTable.cellView,
            originalCellView = loadedTable.originalCellView,
            notifiedAboutSampleWarning = driveItemInfo.notifiedAboutFileSize,
            settings = settings,
            variants = driveItemInfo.variants,
            currentVariantId = driveItemInfo.currentVariantId,
            variantRowsCount = loadedTable.variantRowsCount,
            loadingErrors = loadedTable.errors,
            isPreview = loadPreview
        )
    }

    suspend fun findDriveItemLinkById(driveItemId: DriveItemId): FileLinkInfo? {
        val driveItemInfo = driveItemsRepository.getOrNull(driveItemId) ?: return null
        // Same order as findDriveItemById: a preview image with this id wins over the stored one,
        // and the cast fails if the stored image is not a FileDataImage.
        val fileDataImage = fileDataImagePreviews[driveItemInfo.dataImage.id]
            ?: (driveItemInfo.dataImage as FileDataImage)

        return fileDataImage.fileLink
    }

    /**
     * Unlike the other find methods, this skips the preview map and wraps only the persisted
     * image.
     */
    suspend fun findDriveItemImageById(driveItemId: DriveItemId): DriveDataImage? {
        val driveItemInfo = driveItemsRepository.getOrNull(driveItemId)
            ?: return null

        val fileDataImage = driveItemInfo.dataImage as FileDataImage

        return DriveDataImage(driveItemId, fileDataImage)
    }

    /**
     * Flattens rows into (column index, value) pairs, groups them by index, orders by index and
     * zips with the schema fields. For example, rows ["a","1"] and ["b","2"] give columns [a,b]
     * and [1,2]. zip keeps only as many columns as the shorter side, and a short row leaves its
     * column with fewer entries. Each raw value is converted with sketchValue using the field's
     * type and format.
     */
    private fun toColumns(rows: List<FileContentRow>, schema: FileSchema): List<TableColumn> {
        return rows.asSequence()
            .flatMap { row ->
                row.values.mapIndexed { index, value ->
                    index to value
                }
            }
            .groupBy { (index, _) ->
                index
            }
            .toList()
            .sortedBy { it.first }
            .zip(schema.fields) { (fieldIndex, rows), field ->
                TableColumnBuilder(
                    fieldInfo = FieldInfo.fromFieldDeclaration(fieldIndex, field),
                    rowsCount = rows.size
                ).appendRows(rows.map { (_, rawValue) ->
                    sketchValue(field.type, rawValue, field.format)
                }).build()
            }
    }

    /**
     * Throws IllegalArgumentException when samplingSize is unset, even for previews. With
     * samplingSize 1000 and samplingPreviewSize 100, a preview gets 100 rows and a full load 1000;
     * with no preview size, both get 1000.
     */
    private fun getSamplingSize(sampleSettings: SampleSettings, isPreview: Boolean): Int {
        val sampleSize = requireNotNull(sampleSettings.samplingSize) {
            "Sampling Size was not setup"
        }

        return if (isPreview) {
            sampleSettings.samplingPreviewSize ?: sampleSize
        } else {
            sampleSize
        }
    }

    private suspend fun loadRows(
        fileDataImage: FileDataImage,
        sampleSettings: SampleSettings,
        loadPreview: Boolean,
        loadEverything: Boolean,
    ): LoadedRows {
        // loadEverything uses the schema's total row count and ignores the sampling settings.
        val samplingSize = if (loadEverything) fileDataImage.schema.rowsCount.toInt() else getSamplingSize(sampleSettings, loadPreview)
        // One extra row is allowed for a header row, so a 100-row sample reads a batch of 101.
        val maxLoadBatchSize = if (fileDataImage.fileFormat.headerRow) samplingSize + 1 else samplingSize

        // random is fixed to false here; the settings' seed is still passed through.
        return fileParser.getRows(
            fileDataImage, samplingSize, maxLoadBatchSize,
            random = false,
            seed = sampleSettings.samplingSeed,
        )
    }

    private suspend fun loadTable(
        fileDataImage: FileDataImage,
        sampleSettings: SampleSettings,
        loadPreview: Boolean = false,
        loadEverything: Boolean = false,
    ): DriveItemLoadTableResult {
        return withContext(loadingDriveItemDispatcher) {
            val loadedRows = loadRows(
                fileDataImage = fileDataImage,
                sampleSettings = sampleSettings,
                loadPreview = loadPreview,
                loadEverything = loadEverything,
            )

            // Row metas are numbered 0 to n-1 in the order the parser returned the rows.
            val rowsMeta = List(loadedRows.data.size) { row ->
                TableRowMeta(
                    row = row,
                )
            }

            val columns = toColumns(loadedRows.data, fileDataImage.schema)
            DriveItemLoadTableResult(
                cellView = ProvidedCellView(
                    rowsMeta = rowsMeta,
                    cols = columns
                ),
                errors = loadedRows.errors,
            )
        }
    }

    /**
     * Variants are computed over the whole file, not a sample, so group-by, filter and sort see
     * every row. The result is then cut to the sampling size, and variantRowsCount keeps the
     * pre-limit count. Only the load step adds errors.
     */
    private suspend fun loadVariantTable(
        variantViews: ViewsToApply,
        fileDataImage: FileDataImage,
        sampleSettings: SampleSettings,
        loadPreview: Boolean,
    ): DriveItemLoadTableResult {
        // loadPreview is not forwarded here; loadEverything alone sets the row count.
        val originalDataset = loadTable(fileDataImage, sampleSettings, loadEverything = true)
        val originalGroupedCellView = originalDataset.cellView
        val errors = originalDataset.errors

        // Apply variant aggregations, sorting, and filtering
        val groupedCellView = applyViewGroupBy(
            originalGroupedCellView,
            variantViews.groupByColumns,
            variantViews.groupByValues
        )
        val filteredCellView = applyViewFilterBy(groupedCellView, variantViews.filterBy)
        val sortedCellView = applyViewSortBy(filteredCellView, variantViews.sortBy)

        val samplingSize = getSamplingSize(sampleSettings, loadPreview)
        // Both the variant view and the original view are limited, so the caller gets matching
        // sample sizes for comparison.
        return DriveItemLoadTableResult(
            cellView = applyRowsLimit(sortedCellView, samplingSize),
            errors = errors,
            variantRowsCount = sortedCellView.rowsCount,
            originalCellView = applyRowsLimit(originalGroupedCellView, samplingSize),
        )
    }

    /**
     * Returns the same view when it already fits. Otherwise, for example 5000 rows with a limit of
     * 1000, it builds a new view holding the first 1000 row metas and the first 1000 cells of each
     * column.
     */
    private fun applyRowsLimit(cellView: CellView, rowsLimit: Int): CellView {
        if (rowsLimit >= cellView.rowsCount) return cellView

        return ProvidedCellView(
            rowsMeta = cellView.rows.take(rowsLimit),
            cols = cellView.cols.map {
                it.copyWithRows { rows ->
                    rows.take(rowsLimit)
                }
            }
        )
    }

    suspend operator fun get(id: DriveItemId): DriveItemInfo {
        return driveItemsRepository.get(id)
    }

    suspend fun findAllDriveItems(): List<DriveItemInfo> {
        return driveItemsRepository.getAll()
    }

    suspend fun deleteDriveItem(driveItemId: DriveItemId) {
        driveItemsRepository.deleteIfNotUsed(driveItemId)
    }

    suspend fun createDriveItemIfNotExists(dto: DriveItemCreateDTO): DriveItemInfo {
        return driveItemsRepository.createDatasetIfNotExists(dto)
    }

    suspend fun sampleWarningNotified(id: DriveItemId, notifiedAboutFileSize: Boolean) {
        driveItemsRepository.sampleWarningNotified(id, notifiedAboutFileSize)
    }

    /**
     * The name falls back to the parsed image's name. The preview entry stays in the map after the
     * drive item is created.
     */
    suspend fun createDriveItem(dataImageId: DataImageId, name: String? = null): DriveItemInfo {
        val dataImage = requireNotNull(fileDataImagePreviews[dataImageId])
        return driveItemsRepository.create(
            DriveItemCreateDTO(
                name = name ?: dataImage.name,
                dataImage = dataImage
            )
        )
    }

    suspend fun uploadFileByPreview(dataImageId: DataImageId): Result<FileLinkInfo> {
        val dataImage = requireNotNull(fileDataImagePreviews[dataImageId])
        val fileLink = dataImage.fileLink
        return fileLinksRepository.uploadFile(fileLink)
    }

    /**
     * The preview check runs when this is called; the returned flow reports upload progress for
     * that link.
     */
    suspend fun uploadFileByPreviewFlow(dataImageId: DataImageId): Flow<OperationState<Unit>> {
        val dataImage = requireNotNull(fileDataImagePreviews[dataImageId])
        return fileLinksRepository.uploadFileProgressFlow(dataImage.fileLink)
    }

    /**
     * Returns an empty flow when there is no preview. Otherwise it relays progress states and
     * stops after the first OperationState.Result, which is emitted before stopping.
     * uploadFileByPreviewFlow checks the map again at collection time and throws if the preview
     * was dropped in between.
     */
    fun commitDataImage(dataImageId: DataImageId): Flow<OperationState<Unit>> {
        val dataImagePreview = fileDataImagePreviews[dataImageId]
        if (dataImagePreview == null) {
            return emptyFlow()
        }

        return flow {
            uploadFileByPreviewFlow(dataImageId).transformWhile {
                emit(it)
                it !is OperationState.Result
            }.collect { emit(it) }
        }
    }

    /**
     * Only replaces an existing preview entry and never adds one. If a stored drive item uses this
     * data image id, that item is updated and its stored image is returned; otherwise the input is
     * returned unchanged.
     */
    suspend fun updateFileDataImage(fileDataImage: FileDataImage): FileDataImage {
        if (fileDataImagePreviews[fileDataImage.id] != null) {
            fileDataImagePreviews[fileDataImage.id] = fileDataImage
        }

        return driveItemsRepository.getByDataImageIdOrNull(fileDataImage.id)
            ?.let { driveItemsRepository.updateByDataImage(fileDataImage).dataImage as FileDataImage }
            ?: return fileDataImage
    }

    /**
     * The parsed image stays in the preview map until it is committed, turned into a drive item or
     * dropped.
     */
    suspend fun createPreview(filePath: String): DriveItemPreviewData {
        val fileInfo = fileLinksRepository.createOrGet(filePath)
        val fileUploadResult = parseFile(fileInfo)
        return loadSourcePreview(fileUploadResult)
    }

    /**
     * Returns null when the preview id is unknown. The drive item's image is replaced with the
     * preview image, then reloaded with non-preview sampling.
     */
    suspend fun replaceFileContent(
        dto: DriveItemReplaceSourceDTO,
    ): DriveItemTableData? {
        val fileDataImage = fileDataImagePreviews[dto.dataImageId]
            ?: return null

        val driveItem = driveItemsRepository.get(dto.driveItemId)
        driveItemsRepository.update(driveItem.id, driveItem.copy(dataImage = fileDataImage))

        return findDriveItemById(driveItem.id)
    }

    /**
     * getFileDataImage falls back to storage, so this also works for a persisted image; only the
     * file format changes before re-parsing.
     */
    suspend fun refreshPreview(dataImageId: DataImageId, fileFormat: FileFormat) : DriveItemPreviewData {
        val dataImage = getFileDataImage(dataImageId)
        val fileDataImage = dataImage
            .copy(fileContent = dataImage.fileContent.copy(fileFormat = fileFormat))
            .let { refreshFile(it) }

        return loadSourcePreview(fileDataImage)
    }

    /**
     * Uses the default sample settings rather than any per-item settings, and sets loadPreview so
     * the preview sample size applies.
     */
    private suspend fun loadSourcePreview(
        fileDataImage: FileDataImage,
    ): DriveItemPreviewData {
        val settings = settingsManager.defaultSampleSettings
        val loadedTable = loadTable(fileDataImage, settings.sampleSettings, loadPreview = true)

        return DriveItemPreviewData(
            fileDataImage = fileDataImage,
            cellView = loadedTable.cellView,
            loadingErrors = loadedTable.errors.toTypedArray(),
            suggestedName = fileDataImage.schema.defaultSheetName,
            rowsCount = fileDataImage.schema.rowsCount.toString(),
        )
    }

    /**
     * If a preview entry exists, only that entry is removed. The stored drive item with this data
     * image id is deleted only when there was no preview.
     */
    suspend fun dropSourcePreview(dataImageId: DataImageId) {
        fileDataImagePreviews.remove(dataImageId)
            ?: driveItemsRepository.deleteByDataImageId(dataImageId)
    }

    /**
     * The preview map wins over storage; the cast fails if the stored image is not a
     * FileDataImage.
     */
    suspend fun getFileDataImage(dataImageId: DataImageId): FileDataImage {
        return fileDataImagePreviews[dataImageId] ?: driveItemsRepository.getByDataImageId(dataImageId).dataImage as FileDataImage
    }

    suspend fun createFileDataImage(fileDataImage: FileDataImage, ownerNodeId: NodeId? = null): FileDataImage {
        return driveItemsRepository.createFileDataImage(fileDataImage, ownerNodeId)
    }

    /**
     * Copies the drive item's fields as they are, except role, which is looked up from the share
     * manager using the owner.
     */
    suspend fun driveItemDescriptor(driveItem: DriveItemInfo) = DriveItemDescriptor(
        id = driveItem.id,
        name = driveItem.name,
        description = driveItem.description,
        ownerNodeIdOpt = driveItem.ownerNodeId,
        dataImage = driveItem.dataImage,
        createdAt = driveItem.createdAt,
        updatedAt = driveItem.updatedAt,
        notifiedAboutFileSize = driveItem.notifiedAboutFileSize,
        variants = driveItem.variants,
        currentVariant = driveItem.currentVariant,
        role = shareManager.getUserById(driveItem.owner),
        sharedMembers = driveItem.sharedMembers,
    )

    private companion object {
        // Used only by findDriveItemById to log table load failures.
        private val logger = KotlinLogging.logger {}
    }

    suspend fun getUiPermissions(driveItemId: DriveItemId): UiPermissions? {
        return driveItemsRepository.getUiPermissionsOrNull(driveItemId)
    }

    /**
     * Delegates to the repository and returns the permissions it reports after applying the delta.
     */
    suspend fun updatePermissions(driveItemId: DriveItemId, permissionsDelta: PermissionsDelta): UiPermissions {
        return driveItemsRepository.updatePermissions(driveItemId, permissionsDelta)
    }
}
