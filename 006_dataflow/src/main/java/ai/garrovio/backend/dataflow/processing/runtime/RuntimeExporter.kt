/*
 * Exports a job-run table that belongs to a local-file destination node into a file, can register
 * that file in the drive catalog, and records the outcome in the destination store and the job-run
 * log. exportNodeToLocalFile first checks the table state and then looks up the physical table
 * through JobRunTableManager. It sets the session timezone from flow settings and hands the
 * writing to the exporter that FileContentRegistry chooses, calling addFileToCatalog when the node
 * asks for it. Once the state check passes, the destination is marked InProgress, then Succeed or
 * Failed, and the physical table is dropped afterwards in both cases.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.api.types.datasets.DriveItemCreateDTO
import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.common.tools.files.extension
import ai.garrovio.backend.common.tools.files.nameWithoutExtension
import ai.garrovio.backend.dataflow.datasource.FileContentRegistry
import ai.garrovio.backend.dataflow.processing.common.exportNodeToLocalFile
import ai.garrovio.backend.dataflow.processing.common.toLocalDestinationMeta
import ai.garrovio.backend.dataflow.processing.runtime.states.TableState
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateSuccess
import ai.garrovio.backend.db.common.sqlBuilder.SchemaUtils
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.repositories.dataset.DriveItemsRepository
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunTableReference
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.dataSources.descriptor.DataFile
import ai.garrovio.dataSources.descriptor.DataSourceExporter
import ai.garrovio.graph.api.run.DestinationState
import ai.garrovio.graph.declared.nodes.DeclaredChartNode
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.DataImageId

import java.time.format.DateTimeFormatter

import kotlinx.io.files.Path

class RuntimeExporter(
    jobRunDescriptor: JobRunDescriptor,
    private val fileContentRegistry: FileContentRegistry,
    private val destinationStore: DestinationStore,
    private val jobRunsRepository: JobRunsRepository,
    private val jobRunTableManager: JobRunTableManager,
    private val flowSettingsManager: FlowSettingsManager,
    private val driveItemsRepository: DriveItemsRepository,
    private val fileLinksRepository: FileLinksRepository,
) {
    /**
     * Both IDs come from the single descriptor, so each call on this instance works on that one
     * flow and run.
     */
    private val flowId = jobRunDescriptor.flowId
    private val jobRunId = jobRunDescriptor.id

    /**
     * Returns true only after the file is written and the destination is marked Succeed; any other
     * outcome marks it Failed and returns false.
     */
    suspend fun exportNodeToLocalFile(
        node: DeclaredLocalFileDestinationNode,
        nodeTableState: TableState?,
        t: Transaction
    ): Boolean {
        // This early return comes before the physical-table lookup, so on this path no table is
        // dropped.
        if (nodeTableState !is TableStateSuccess) {
            destinationStore.updateDestination(node.id, DestinationState.Failed)
            jobRunsRepository.appendJobRunLog(jobRunId, "Table not in success status")
            return false
        }
        val tableDefinition = jobRunTableManager.getPhysicalTable(JobRunTableReference(jobRunId, node.id))
        // Maps each physical column name back to its declared name so the exporter can write
        // declared names; if two fields share a systemName, the last one wins.
        val reverseFieldMapping = tableDefinition.physicalTableSchema.fields
            .associate { it.systemName to it.name }
        val table = tableDefinition.table

        val result = try {
            destinationStore.updateDestination(node.id, DestinationState.InProgress)
            val timezone = flowSettingsManager.withExactFlowSettings(flowId).dateTime().timeZone
            // The timezone is set on the transaction's database before export so that date and
            // time values are written in the flow's configured zone.
            t.db.setTimezone(t, timezone)
            val exporter = fileContentRegistry.getExporter(node)
            val (dataFileSchema, dataFile) = exporter.exportNodeToLocalFile(
                t,
                node.headersAsFirstRow, table, reverseFieldMapping
            )
            val destinationFile = dataFile.filePath

            if (node.addToCatalog) {
                addFileToCatalog(destinationFile, exporter, dataFileSchema, dataFile, node)
            }
            // Temporary files are not reported to the table manager as stored destination files.
            if (!node.temporaryFile)
                jobRunTableManager.onDestinationFileStored(jobRunId, node.id, destinationFile)
            // Chart nodes build their destination metadata from their declaration instead of the
            // file path.
            val destinationMeta = if (node is DeclaredChartNode) {
                node.declaration.initiateDestinationMeta()
            } else {
                destinationFile.toLocalDestinationMeta()
            }
            destinationStore.updateDestination(node.id, DestinationState.Succeed, destinationMeta)
            true
        } catch (e: Throwable) {
            destinationStore.updateDestination(node.id, DestinationState.Failed)
            jobRunsRepository.appendJobRunLog(jobRunId, "Error while exporting node to local file", e)
            false
        }
        // The drop runs after both success and failure; if the drop itself throws, that exception
        // propagates instead of the result.
        SchemaUtils.drop(listOf(table), t)
        return result
    }

    private suspend fun addFileToCatalog(
        destinationFile: Path,
        exporter: DataSourceExporter,
        dataFileSchema: List<FieldDeclaration>,
        dataFile: DataFile,
        node: DeclaredLocalFileDestinationNode
    ) {
        val time = Time.utcNow()
        // For a file named report.csv, this gives report-<yyyy-MM-dd_HH:mm>.csv, with the time
        // taken in UTC.
        val fileName = destinationFile.nameWithoutExtension + "-" + formatter.format(time) + "." + destinationFile.extension
        val fileLink = fileLinksRepository.createOrGet(destinationFile.toString(), fileName)
        val fileFormat = exporter.createFileFormat()
        val fileSchema = FileSchema(dataFileSchema, dataFile.rowCount, dataFileSchema.size, false, defaultSheetName = fileName)
        // The same formatted timestamp is used for both time fields of the content info.
        val time1 = time.format()
        val fileContentInfo = FileContentInfo(fileFormat, fileSchema, time1, time1)
        val dataImage = FileDataImage(DataImageId.emptyDataImageId, fileLink, fileContentInfo)

        // The upload uses the file link from the newly created item's data image; getOrThrow
        // rethrows any upload failure, which marks the export Failed.
        driveItemsRepository.create(DriveItemCreateDTO(fileName, dataImage, node.id)).apply {
            fileLinksRepository.uploadFile(this.dataImage.asFileDataImage().fileLink).getOrThrow()
        }
    }

    private companion object {
        /**
         * The pattern has minute resolution, so two catalog additions of the same file within one
         * minute produce the same name.
         */
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm")!!
    }
}
