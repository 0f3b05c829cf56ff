/*
 * Converts stored flows into data for an export archive. For each flow, exportedFlow loads its
 * design run and rewrites the graph nodes through remapNodes. Along the way it collects the
 * sample-backed file sources into a list. It then adds the owner descriptor, job id, settings,
 * memory and report, and exportFlowsToArchive passes every result to the project serializer.
 * Source nodes are moved onto local sample files, nodes with the placeholder API key get the demo
 * key, and destinations point to the output folder. A counter on the instance numbers the
 * synthetic file images, so ids keep rising across exports from one exporter.
 */
package ai.garrovio.backend.export

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunProvider
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.share.ShareManager
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.backend.repositories.flow.FlowInfoWithMemory
import ai.garrovio.backend.repositories.flowjob.FlowJobsRepository
import ai.garrovio.core.api.datasource.RefreshKey
import ai.garrovio.core.graph.dataimage.CsvFileFormat
import ai.garrovio.core.graph.dataimage.DatabaseDataImage
import ai.garrovio.core.graph.dataimage.DriveDataImage
import ai.garrovio.core.graph.dataimage.FileContentInfo
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.FileSchema
import ai.garrovio.core.graph.dataimage.LocalFileLinkInfo
import ai.garrovio.core.graph.dataimage.XlsFileFormat
import ai.garrovio.core.graph.introspection.field.FieldDeclaration
import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.table.TableData
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKeyDescriptor
import ai.garrovio.graph.nodes.APISearchNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.EnrichmentNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.builders.APISearchNodeBuilder
import ai.garrovio.graph.nodes.builders.DestinationNodeBuilder
import ai.garrovio.graph.nodes.builders.EnrichmentNodeBuilder
import ai.garrovio.graph.nodes.builders.SourceNodeBuilder
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.sources.AutoOrUserProperty
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.identifiers.ConnectorId
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import ai.garrovio.types.identifiers.FileLinkId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.io.files.Path

class FlowExporter(
  private val connectorProvider: ConnectorProvider,
  private val designRunProvider: DesignRunProvider,
  val projectSerializer: ProjectSerializer,
  private val outputPath: Path,
  private val shareManager: ShareManager,
  private val flowJobsRepository: FlowJobsRepository,
  private val fileLinksRepository: FileLinksRepository
) {
  /**
   * Writer settings whose delimiter, quote and escape characters are copied onto exported CSV
   * formats, so the descriptors match this configuration.
   */
  private val csvFormat = GarrovioCSVPrinter.csvWriterConfig

  /**
   * Flows are exported one at a time in list order, and the second ProjectData argument is always
   * empty. An empty list gives an archive with no flows.
   */
  suspend fun exportFlowsToArchive(flows: List<FlowInfoWithMemory>): ByteArray {
    val allFlowsData =
      flows.map { flowToExport ->
        exportedFlow(flowToExport)
      }
    return projectSerializer.writeToArchive(ProjectData(allFlowsData, emptyList()))
  }

  companion object {
    val logger = KotlinLogging.logger {}
  }

  /**
   * Shared by every call on this instance. Each synthetic image takes the next value as both its
   * file link id and its data image id, so the first gets 1 and the second gets 2.
   */
  private var fileId = 0

  /**
   * Describes sample rows as if they came from a local file. With 3 preview columns and 10 preview
   * rows, the schema reports 10 rows and 3 columns. Its created and modified stamps hold the same
   * UTC time.
   */
  private fun createFakeDataImageFromSampleData(
    table: TableData,
    name: String
  ): FileDataImage {
    val date = Time.utcNow().format()
    fileId++
    val id = fileId
    val fileLinkId = FileLinkId(id)
    val fileLink =
      LocalFileLinkInfo(
        id = fileLinkId,
        filePath = "",
        refreshKey = RefreshKey(),
        fileSize = 0L,
        name = name,
      )

    // The schema fields come only from the preview columns, so columns outside the preview are not
    // declared.
    val fields = table.previewCols.map { it.fieldInfo }.map { FieldDeclaration.build(it) }
    val fileContent =
      FileContentInfo(
        csvFileFormat,
        FileSchema(
          fields,
          table.previewRows.size.toLong(),
          table.previewCols.size,
          true,
          name
        ),
        date,
        date
      )
    return FileDataImage(DataImageId(id), fileLink, fileContent)
  }

  suspend fun exportedFlow(flowWithMemory: FlowInfoWithMemory): ExportedFlow {
    val (flowToExport, memory) = flowWithMemory
    val flowId = flowToExport.flowId
    logger.info { "Start export flow: $flowId" }
    // Presized to the node count. remapNodes appends at most one entry per source node.
    val allDataSources = ArrayList<ConnectorInfo>(flowToExport.graph.nodes.size)
    val designRunInstance = designRunProvider.getDesignRun(flowId)
    val remappedNodes = remapNodes(flowToExport, designRunInstance.queries, allDataSources)
    logger.info { "Finish export flow: $flowId" }

    // The owner is looked up only when permissions and an owner are both present; otherwise null
    // is passed.
    return flowToExport
      .flowDescriptor(flowToExport.permissions?.owner?.let { shareManager.getUserById(it) })
      .let {
        // flowJobId stays null when the flow has no job.
        val job = flowJobsRepository.getByFlowOrNull(it.flowId)
        it.copy(flowJobId = job?.id)
      }
      .let {
        ExportedFlow(
          it,
          flowToExport.flowSettingsOrDefault(),
          allDataSources,
          remappedNodes,
          memory,
          flowToExport.report,
        )
      }
  }

  private suspend fun remapNodes(
    flowToExport: FlowInfo,
    queries: DesignRunQueryManager,
    allDataSources: MutableList<ConnectorInfo>
  ): List<Node> {
    // mapNotNull drops source nodes that yield no exportable file image, so the exported graph can
    // have fewer nodes than the stored one.
    return flowToExport.graph.allNodes.mapNotNull { node ->
      when (node) {
        is SourceNode -> {
          val sampleData = queries.getEffectiveRows(node.id)
          val fileDataImage = getFileDataImageForExport(node, sampleData)
          if (fileDataImage != null) {
            val fileLink = fileLinksRepository.makeLocalFileLink(fileDataImage.fileLink)
            // The exported link's folder is replaced with the relative ../samples/ path.
            val exportFile = fileDataImage.copy(fileLink = fileLink.withFolder("../samples/"))
            // The sample rows go with the connector entry, so the data behind the rewritten source
            // is exported too.
            allDataSources.add(ConnectorInfo(exportFile, sampleData = sampleData))

            SourceNodeBuilder(node).apply { dataImage = exportFile }.build()
          } else {
            null
          }
        }

        // Nodes carrying the export placeholder key get the demo key instead
        is EnrichmentNode -> {
          if (node.apiKey.name == "demo-flow@tabula@export")
            EnrichmentNodeBuilder(node)
              .apply { apiKey = EnrichmentApiKeyDescriptor(EnrichmentApiKeyId.DEMO_API_KEY, "demo") }
              .build()
          else node
        }

        is APISearchNode -> {
          // Same substitution as for enrichment nodes, matched on the same key name.
          if (node.apiKey.name == "demo-flow@tabula@export")
            APISearchNodeBuilder(node)
              .apply { apiKey = EnrichmentApiKeyDescriptor(EnrichmentApiKeyId.DEMO_API_KEY, "demo") }
              .build()
          else node
        }

        is DestinationNode -> {
          val destination = DestinationNodeBuilder(node)
          // Every destination, file or database, is redirected to the exporter's output path.
          destination.destinationFolder = outputPath.toString()

          // Database destinations get a dotted file name, e.g. catalog sales, schema public and
          // table orders give sales.public.orders.
          if (node.connection.isDatabase) {
            destination.destinationFile =
                "${destination.destinationCatalogName}." +
                  "${destination.destinationSchemaName}." +
                  "${destination.destinationTableName}"
          }

          destination.connection = getConnectionForExport(destination.connection)

          destination.build()
        }

        else -> node
      }
    }
  }

  /**
   * Only database connections change. Their connector id becomes the connector's connection
   * string. An unknown connector leaves the connection as it is.
   */
  private suspend fun getConnectionForExport(connection: Connection): Connection {
    if (!connection.isDatabase) return connection

    val connector = connectorProvider.getConnectorByIdOrNull(connection.connectorId)

    return if (connector != null) {
      connection.copy(
        connectorId = ConnectorId(connector.connectorMeta.connectionString)
      )
    } else {
      connection
    }
  }

  private fun getFileDataImageForExport(
    sourceNode: SourceNode,
    sampleData: TableData?
  ): FileDataImage? {
    // Accepts a file image on the node directly, or a drive image whose main image is a file
    // image.
    val fileDataImage = sourceNode.dataImage as? FileDataImage ?: (sourceNode.dataImage as? DriveDataImage)?.mainDataImage as? FileDataImage
    // The cases are tried in order. A file-backed CSV is reconfigured, XLS becomes a synthetic
    // image, other file formats give null, a non-file source with samples becomes a synthetic
    // image, and anything else gives null.
    return when {
      fileDataImage != null -> {
        val contentInfo = fileDataImage.fileContent
        when (val format = contentInfo.fileFormat) {
          is CsvFileFormat -> {
            // Uses the row count of the sample's provided cells when there is one, else the stored
            // schema count.
            val rows = sampleData?.providedCells?.rowsCount?.toLong() ?: fileDataImage.schema.rowsCount
            val quote = AutoOrUserProperty.user(csvFormat.quoteCharacter.toString())
            val quoteEscape = AutoOrUserProperty.user(csvFormat.escapeCharacter.toString())
            fileDataImage.copy(
              fileContent = contentInfo.copy(
                fileFormat = format.copy(
                delimiter = AutoOrUserProperty.user(csvFormat.delimiter.toString()),
                quote = quote, quoteEscape = quoteEscape),
                schema = contentInfo.schema.copy(rowsCount = rows)
              )
            )
          }

          is XlsFileFormat -> {
            // XLS sources can only be exported through their sample; without one this gives null
            // and the node is dropped.
            sampleData?.let { createFakeDataImageFromSampleData(it, fileDataImage.name) }
          }

          else -> null
        }
      }

      sampleData != null -> {
        val databaseDataImage = sourceNode.dataImage as? DatabaseDataImage
        // The name falls back in order. Without a database table name, a connector id of "crm" is
        // used, and a blank id gives way to the node name.
        val tableName =
          databaseDataImage?.tableName
            ?: sourceNode.connection.connectorId.id.takeIf { it.isNotBlank() }
            ?: sourceNode.name
        createFakeDataImageFromSampleData(sampleData, tableName)
      }

      else -> null
    }
  }
}
