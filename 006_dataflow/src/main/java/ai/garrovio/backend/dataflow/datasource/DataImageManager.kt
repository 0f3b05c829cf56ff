/*
 * Connects file-backed data images to the database tables that hold their rows. File links come
 * from the links repository, data image records are created, read and updated through the drive
 * item manager, and parsing, type inference and chunked reading go to the file parser. When a
 * table is created for a data image, its user table id is stored in one of two in-memory maps,
 * design-time or runtime, which share one mutex. Table lookups read those maps, so
 * createTableForFileDataImage must run for the same id and mode before getPhysicalTable,
 * getFileContentTable or dataSourceTableIsOk can find a table.
 */
package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.api.types.dataimage.FileDataImageInstanceState
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.datasource.fileparser.FileParser
import ai.garrovio.backend.db.common.sqlBuilder.Table
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.jobrun.CreatedTable
import ai.garrovio.backend.repositories.jobrun.TableManager
import ai.garrovio.backend.repositories.schema.PhysicalTable
import ai.garrovio.backend.repositories.schema.PhysicalTableSchema
import ai.garrovio.backend.repositories.schema.buildPhysicalSchema
import ai.garrovio.backend.repositories.user.tables.UserTableId
import ai.garrovio.backend.repositories.user.tables.UserTableKind
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileFormat
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.FieldInfoBuilder
import ai.garrovio.core.graph.introspection.field.FieldModificationStatus
import ai.garrovio.dataSources.LoadedRows
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.graph.expression.PrimitiveType
import ai.garrovio.types.identifiers.DataImageId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DataImageManager(
    private val tableManager: TableManager,
    private val fileLinksRepository: FileLinksRepository,
    private val driveItemManager: DriveItemManager,
    private val fileParser: FileParser,
) {
    /**
     * Maps a data image to the table created for it in design-time mode; it lives only in this
     * instance, so a new manager starts with no registered tables.
     */
    private val designTimeFileContentToUserTableMap = mutableMapOf<DataImageId, UserTableId>()
    private val runtimeFileContentToUserTableMap = mutableMapOf<DataImageId, UserTableId>()
    /**
     * One lock for both maps; only map reads and writes happen under it, never the table manager
     * calls.
     */
    private val mapsMutex = Mutex()


    suspend fun getFileDataImage(dataImageId: DataImageId) =
        driveItemManager.getFileDataImage(dataImageId)


    suspend fun addFileDataImage(
        name: String,
        filePath: String,
        fileFormat: FileFormat,
        fileSchema: FileSchema,
    ): FileDataImage {
        // The link for the path is obtained first so the new record can point at it.
        val fileLink = fileLinksRepository.createOrGet(filePath, name)
        val now = Time.utcNow().format()
        // The record starts from the empty id, and createdAt and updatedAt get the same current
        // UTC time; the caller receives whatever createFileDataImage returns.
        val fileDataImage = fileSchema.toFileDataImage(
            DataImageId.emptyDataImageId, fileLink, fileFormat = fileFormat, createdAt = now, now
        )
        return driveItemManager.createFileDataImage(fileDataImage)
    }

    suspend fun createDataImage(filePath: String): FileDataImage {
        val fileLink = fileLinksRepository.createOrGet(filePath)
        return driveItemManager.parseFile(fileLink, null)
    }


    suspend fun createTableForFileDataImage(
        dataImageId: DataImageId,
        schemaHashCode: Int,
        physicalTableSchema: PhysicalTableSchema,
        db: Database,
        tableCreationConfig: TableCreationConfig,
        isDesignTime: Boolean,
    ): CreatedTable {
        // The table name prefix joins the data source id and the schema hash with a colon, e.g. id
        // ds1 and hash 42 give "ds1:42", so a changed schema hash leads to a different prefix
        // passed to createOrGetTable.
        val tableNamePrefix = dataImageId.dataSourceId.toString() + ":" + schemaHashCode.toString()
        val createdTable = tableManager.createOrGetTable(
            UserTableKind.DataSourceInstance,
            tableNamePrefix,
            physicalTableSchema,
            db,
            tableCreationConfig
        )
        // Registration overwrites any earlier id for this image and mode without deleting the
        // table it pointed to.
        addDataSourceTableId(dataImageId, createdTable.id, isDesignTime)
        return createdTable
    }


    suspend fun updateDataImage(
        dataImageId: DataImageId,
        fileFormat: FileFormat,
    ) : FileDataImage {
        val fileDataImage = getFileDataImage(dataImageId)
        val fileContent = fileDataImage.fileContent.copy(fileFormat = fileFormat)
        // Re-parsing with the new format runs on the short-term dispatcher; if it fails,
        // getOrThrow throws and the stored record is left unchanged.
        val refreshedDataImage = withContext(APP_DISPATCHERS_SHORT_TERM_TASK) {
            fileParser.refreshFile(fileDataImage.copy(fileContent = fileContent)).getOrThrow()
        }
        val updatedDataImage = driveItemManager.updateFileDataImage(refreshedDataImage)
        return updatedDataImage
    }

    suspend fun updatedFileDataImage(
        fileDataImage: FileDataImage,
        nodeIsDraft: Boolean,
        forceStringColumns: Boolean = false,
        isDesignTime: Boolean,
    ): Pair<PhysicalTableSchema, FileDataImage> {
        // Draft nodes or forced string mode turn every column into String, e.g. fields Int and
        // Date both become String, and typesInferred is set to false so inference can run again
        // later.
        val newFileDataImage = if (forceStringColumns || nodeIsDraft) {
            // all fields are transformed to String
            val fields = fileDataImage.schema.fields.map { field ->
                field.copy(type = PrimitiveType.String)
            }
            fileDataImage.withSchema(fileDataImage.schema.copy(fields = fields, typesInferred = false))
        } else {
            // infer types when requested and not yet done, then drop the registered table
            val fileFormat = fileDataImage.fileContent.fileFormat
            val typesInferred = fileDataImage.schema.typesInferred
            // Inference runs only when the format asks for it and types are not yet inferred; the
            // registered table is then removed and deleted, since its columns came from the old
            // types. The inferred image is returned but not saved here.
            if (!typesInferred && fileFormat.inferTypesFromData) {
                fileParser.typeInference(fileDataImage).getOrThrow().apply {
                    removeDataSourceTableId(fileDataImage.id, isDesignTime)
                }
            } else {
                fileDataImage
            }
        }
        // Indexes follow the schema's field order and every field is marked unaltered.
        val fields = newFileDataImage.schema.fields.mapIndexed { index, fieldDeclaration ->
            FieldInfoBuilder.fromFieldDeclaration(
                index,
                fieldDeclaration,
                modificationStatus = FieldModificationStatus.Unaltered
            )
        }
        // The physical schema gets no meta columns but an explicit system row id column.
        val physicalSchema = buildPhysicalSchema(
            fields = fields,
            addMeta = false,
            addSystemRowIdExplicitly = true,
        )
        return physicalSchema to newFileDataImage
    }

    suspend fun getPhysicalTable(
        embeddedDB: Boolean,
        dataImageId: DataImageId,
        isDesignTime: Boolean = false,
    ): PhysicalTable {
        // Throws if no table was registered for this image in the given mode.
        val userTableId = getDataSourceTableId(dataImageId, isDesignTime)
        return tableManager.getPhysicalTable(embeddedDB, userTableId)
    }

    suspend fun typeInferenceIfNeeded(
        fileDataImage: FileDataImage,
    ): FileDataImage {
        val fileContent = fileDataImage.fileContent
        // Three outcomes: format without inference returns the input, already inferred returns the
        // input, otherwise the inferred image is saved and the saved version returned.
        return if (fileContent.fileFormat.inferTypesFromData) {
            if (fileContent.schema.typesInferred) {
                logger.debug { "Types for file data image ${fileDataImage.id.id} already inferred" }
                fileDataImage
            } else {
                logger.debug { "Infer types for file data image ${fileDataImage.id.id}" }
                val refreshedFileDataImage = fileParser.typeInference(fileDataImage).getOrThrow()
                driveItemManager.updateFileDataImage(refreshedFileDataImage)
            }
        } else {
            logger.debug { "Haven't infer types for file data image ${fileDataImage.id.id}" }
            fileDataImage
        }
    }

    suspend fun getFileContentTable(embeddedDB: Boolean, dataImageId: DataImageId): Table {
        // Always reads the runtime registration.
        val physicalTable = getPhysicalTable(embeddedDB, dataImageId, isDesignTime = false)
        return physicalTable.table
    }

    suspend fun removeDataSourceTableId(dataImageId: DataImageId?, isDesignTime: Boolean) {
        // Only the map entry is removed under the lock; a null image id or a missing entry leaves
        // nothing to delete.
        val id = mapsMutex.withLock {
            val id = dataImageId?.let {
                if (isDesignTime) designTimeFileContentToUserTableMap.remove(it)
                else runtimeFileContentToUserTableMap.remove(it)
            }
            id
        }
        // The table is deleted after the lock is released, so other map access is not blocked
        // while deleting.
        id?.let { userTableId ->
            tableManager.deleteTable(isDesignTime, userTableId)
        }
    }

    /**
     * Called only after a table was created, binding it to the image for the given mode.
     */
    private suspend fun addDataSourceTableId(
        dataImageId: DataImageId, tableId: UserTableId, isDesignTime: Boolean,
    ) {
        mapsMutex.withLock {
            if (isDesignTime) designTimeFileContentToUserTableMap[dataImageId] = tableId
            else runtimeFileContentToUserTableMap[dataImageId] = tableId
        }
    }

    private suspend fun getDataSourceTableId(dataImageId: DataImageId, isDesignTime: Boolean): UserTableId {
        return mapsMutex.withLock {
            val tableId = if (isDesignTime) designTimeFileContentToUserTableMap[dataImageId]
            else runtimeFileContentToUserTableMap[dataImageId]
            // A missing entry ends in IllegalArgumentException with the image id in the message.
            requireNotNull(tableId) { "UserTableId for data image id=$dataImageId was null" }
        }
    }

    suspend fun getFileDataImageInstanceStateById(dataImageId: DataImageId): FileDataImageInstanceState {
        val fileDataImage = getFileDataImage(dataImageId)
        return FileDataImageInstanceState(
            dataImageId = dataImageId,
            createdAt = String.format(fileDataImage.fileContent.createdAt),
            updatedAt = String.format(fileDataImage.fileContent.updatedAt),
            filePath = fileDataImage.fileLink.filePath,
            rowsNumber = fileDataImage.schema.rowsCount.toInt(),
            columnsNumber = fileDataImage.schema.columnsCount,
        )
    }

    /**
     * True only when a table is registered, exists and holds at least one row; an unregistered id
     * or a failing lookup is caught and yields false.
     */
    suspend fun dataSourceTableIsOk(
        embeddedDB: Boolean,
        dataImageId: DataImageId,
        isDesignTime: Boolean,
    ) = try {
        val physicalTable = getPhysicalTable(embeddedDB, dataImageId, isDesignTime = isDesignTime)
        if (tableManager.dataTableExists(physicalTable.table)) {
            tableManager.dataTableSize(physicalTable.table) > 0
        } else {
            // the table does not exist at all
            false
        }
    } catch (ex: Exception) {
        // no table id is registered or the table lookup failed
        logger.debug { "Data table for data image ${dataImageId} was not found: ${ex.message}" }
        false
    }

    suspend fun getChunkedFlow(
        fileDataImage: FileDataImage,
        rowsToReadCount: Long,
        maximumBatchSize: Int,
        isDraft: Boolean,
        samplingSeed: Int?,
    ): Flow<LoadedRows> {
        // Reading is fully delegated; samplingSeed is passed through as given, including null.
        return fileParser.getChunkedFlow(
            fileDataImage,
            rowsToReadCount,
            maximumBatchSize,
            isDraft = isDraft,
            samplingSeed = samplingSeed,
        )
    }

    private companion object {
        /**
         * Shared by all instances for the debug messages above.
         */
        private val logger = KotlinLogging.logger {}
    }
}
