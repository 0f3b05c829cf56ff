package ai.garrovio.backend.dataflow.datasource

import ai.garrovio.backend.dataflow.processing.runtime.SQLRuntimeItem
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.core.graph.dataimage.FileDataImage

/**
 * Turns a [FileDataImage] into SQL that creates and fills a table
 * inside an existing database.
 *
 * Table creation and chunked export are delegated to [DataImageManager].
 */
class DataExtractor(
    private val dataImageManager: DataImageManager,
) {
    private val batchSize = 1000

    /**
     * Generates the SQL statements that create, fill and later drop the
     * temporary table that represents [originalFileDataImage].
     */
    suspend fun extract(
        originalFileDataImage: FileDataImage,
        db: Database,
        tableCreationConfig: TableCreationConfig
    ): ExtractResultDTO {
        // 1. Register temporary copy of the file (forceIsTemporaryTable = true)
        val (physicalTableSchema, updatedFdi) = dataImageManager.updatedFileDataImage(
            fileDataImage = originalFileDataImage,
            nodeIsDraft = false,
            isDesignTime = false,
        )

        val (_, tableDef, createSql, dropSql) = dataImageManager.createTableForFileDataImage(
            dataImageId = updatedFdi.id,
            schemaHashCode = updatedFdi.schema.hashCode(),
            physicalTableSchema = physicalTableSchema,
            db = db,
            // created by the statements given back, run with the rest of the job run's import
            tableCreationConfig = tableCreationConfig.copy(postponeCreationExecution = true, generateCreationSql = true),
            isDesignTime = false,
        )

        val sqlCreateBlocks = createSql.map {
            SQLRuntimeItem(sql = it, description = "Creating table for ${updatedFdi.name}")
        }

        // 2. Stream rows and create insert blocks
        val rowsFlow = dataImageManager.getChunkedFlow(
            fileDataImage = updatedFdi,
            rowsToReadCount = updatedFdi.schema.rowsCount,
            maximumBatchSize = batchSize,
            isDraft = false,
            samplingSeed = null,
        )

        val sqlRowStatements = db.dialect.functionProvider.exportRowsFromFlow(
            tableDef,
            rowsFlow,
            db
        ).map {
            SQLRuntimeItem(sql = it, description = "Exporting ${updatedFdi.name}")
        }

        return ExtractResultDTO(
            statements = sqlCreateBlocks + sqlRowStatements,
            dropSQL = dropSql
        )
    }
}
