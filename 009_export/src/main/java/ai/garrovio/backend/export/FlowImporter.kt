/*
 * Imports flows from an exported archive into the backend. ProjectSerializer reads the flows and
 * shared connectors. Each connector's sample file is linked and parsed into a FileDataImage, and
 * source nodes are pointed at those images. Each flow's graph becomes a GraphDeclaration:
 * destination connections are resolved, and filter nodes whose type hash changed are re-applied in
 * one transaction before commit. The flow is then created and its settings, graph memory and graph
 * stored, and its source files are uploaded. Preview uploads are collected as Results and checked
 * only after every flow is imported. populateDistributionFlows feeds bundled archives through the
 * same path.
 */
package ai.garrovio.backend.export

import ai.garrovio.backend.common.tools.files.copyResourceToAppData
import ai.garrovio.backend.common.tools.files.createDirectoryIfNotExists
import ai.garrovio.backend.connectors.provider.ConnectorProvider
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.repositories.datasource.filelinks.FileLinksRepository
import ai.garrovio.backend.repositories.flow.FlowsImporter
import ai.garrovio.backend.repositories.graphmemory.GraphMemoryRepository
import ai.garrovio.core.graph.dataimage.EmptyDataImage
import ai.garrovio.core.graph.dataimage.EmptyFileFormat
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.core.graph.dataimage.getFileFormat
import ai.garrovio.core.graph.dataimage.getFileSchema
import ai.garrovio.core.graph.node.Node
import ai.garrovio.graph.ElementFactory
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.GraphTransaction
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.introspection.base.IntrospectionRoot
import ai.garrovio.graph.nodes.ChartNode
import ai.garrovio.graph.nodes.DestinationNode
import ai.garrovio.graph.nodes.FilterNode
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.report.ReportDescriptor
import ai.garrovio.types.api.sources.EmptyDataSourceProperties
import ai.garrovio.types.connectors.Connection
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.InputStream
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.io.asInputStream
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

class FlowImporter(
    private val graphManager: GraphManager,
    private val flowsImporter: FlowsImporter,
    private val graphMemoryRepository: GraphMemoryRepository,
    private val flowSettingsManager: FlowSettingsManager,
    private val elementFactory: ElementFactory,
    private val exportPath: Path,
    private val outputPath: Path,
    private val projectSerializer: ProjectSerializer,
    private val connectorProvider: ConnectorProvider,
    private val fileLinksRepository: FileLinksRepository,
    private val driveItemManager: DriveItemManager,
) {
    /**
     * Remove given suffix from file name if present.
     *
     * @receiver file name to process
     * @param suffix suffix to remove
     * @return file name without suffix
     */
    private fun String.removeSuffix(
        suffix: String,
    ): String {
        // When the name ends with the suffix, the last suffix.length characters are cut, e.g.
        // "q3.tabula" with ".tabula" gives "q3"; otherwise the receiver comes back unchanged.
        return if (this.endsWith(suffix)) {
            this.substring(0, this.length - suffix.length)
        } else {
            this
        }
    }

    /**
     * Imports flows from an archive.
     *
     * @param fileName archive file name
     * @param stream input stream of the archive
     * @return list of imported flows
     */
    suspend fun importFlowsFromArchive(
        fileName: String,
        stream: InputStream,
    ): List<ImportResultDTO> {
        // The suffixes are stripped in this order, so "a.tomat.tabula" gives "a" but
        // "a.tabula.tomat" gives "a.tabula".
        val updatedProjectName = fileName.removeSuffix(TABULA_SUFFIX).removeSuffix(TOMAT_SUFFIX)
        logger.info { "Start importing flow: $updatedProjectName" }
        val (flows, connectors) = projectSerializer.readFromArchive(updatedProjectName, exportPath, stream)
        // Shared connectors are normalized before parsing, so an empty file format is derived from
        // the data source properties where there are any.
        val flowData = connectors.map { it.convertConnectorInfo() }
        // Shared images are keyed by connector id and are merged into every flow's own images
        // below.
        val commonFileDataImageMap = importFileDataImageMap(flowData)
        val previewResults = mutableListOf<Result<Any>>()
        // Upload failures do not stop the import here; each Result is kept and examined only after
        // all flows exist.
        commonFileDataImageMap.values.forEach {
            result -> previewResults.add(driveItemManager.uploadFileByPreview(result.id))
        }
        val remapedFlows = flows.map { f ->
            val fileDataImageMap = importFileDataImageMap(f.connectors)
            fileDataImageMap.values.forEach {
                result -> previewResults.add(driveItemManager.uploadFileByPreview(result.id))
            }
            // In the map sum the shared images are on the right, so when both maps hold the same
            // id, the shared image replaces the flow's own one.
            f.remapSampleFiles(fileDataImageMap + commonFileDataImageMap)
        }
        val result =
            remapedFlows.mapIndexed { index, f ->
                val flowName = getFlowName(updatedProjectName, f, flows.size, index)
                // importFlow creates and stores the flow right away, so a later failure does not
                // undo flows already created.
                val (flowId, noJobRun) = importFlow(flowName, f)
                ImportResultDTO(flowId = flowId, skipJobRun = noJobRun, report = f.report)
            }

        // Only failed Results contribute a message; check then throws IllegalStateException
        // listing them, one per indented line.
        val errors = previewResults.mapNotNull {it.exceptionOrNull()?.message }
        check(errors.isEmpty()) { "Commit file errors:\n    ${errors.joinToString("\n    ")}" }

        logger.info { "Flow imported: $updatedProjectName ($result)" }
        return result
    }

    /**
     * skipJobRun is true when the imported graph has no destination or chart node.
     */
    data class ImportResultDTO(val flowId: FlowId, val skipJobRun: Boolean, val report: ReportDescriptor?)

    /**
     * Remap sample files to the new sample files.
     *
     * @param dataImages file data images to remap to
     * @return new flow with remapped sample files
     */
    private fun ExportedFlow.remapSampleFiles(dataImages: Map<String, FileDataImage>): ExportedFlow {
        val flowGraph = this.graph
        /**
         * Only source nodes with an empty or file data image are swapped, using the image whose
         * map key equals the string of the data image's id; keys come from connector ids, so both
         * must agree or the node keeps its old image.
         */
        val updatedGraph = flowGraph.map { node ->
            if (node is SourceNode) {
                val dataImage = node.dataImage
                val id = dataImage.id.id.toString()
                val newValue = when (dataImage) {
                    is EmptyDataImage -> dataImages[id] ?: dataImage
                    is FileDataImage -> dataImages[id] ?: dataImage
                    else -> dataImage
                }

                val newNode = node.copy(
                    dataImage = newValue
                )
                newNode
            } else {
                node
            }
        }
        return this.copy(graph = updatedGraph)
    }

    private fun getFlowName(
        projectName: String,
        flow: ExportedFlow,
        lenght: Int,
        index: Int,
    ): String {
        // A blank project name keeps the flow's own name; a single flow takes the project name;
        // otherwise flows are numbered from 1, e.g. project "Sales" with 3 flows gives "Sales 1",
        // "Sales 2", "Sales 3".
        return if (projectName.isBlank()) {
            flow.name
        } else if (lenght == 1) {
            projectName
        } else {
            "$projectName ${index + 1}"
        }
    }

    /**
     * Populate distribution flows.
     *
     * @param names list of flow names
     * @param distributionFolder distribution folder path
     * @param destinationDataPath destination path
     * @return list of flow ids
     */
    suspend fun populateDistributionFlows(
        names: List<String>,
        distributionFolder: String,
        destinationDataPath: Path,
    ): List<FlowId> {
        // For folder "demo" and name "kpi", the resource "data/demo/kpi.tabula" is copied to
        // destinationDataPath/demo/kpi.tabula and then imported with "kpi" as the project name.
        val dashboards =
            names.mapNotNull { distrName ->
                val path = "$distributionFolder/$distrName.tabula"

                val targetPath = Path(destinationDataPath, path)
                // Directory creation and the resource copy sit outside the try, so their
                // exceptions propagate instead of being logged and skipped.
                targetPath.parent?.createDirectoryIfNotExists()
                copyResourceToAppData(Path("data", path), targetPath)
                try {
                    SystemFileSystem.source(targetPath).use { source ->
                        source.buffered().use { buffer ->
                            buffer.asInputStream().use { inputStream ->
                                importFlowsFromArchive(distrName, inputStream)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failing archive is logged and yields null, so the remaining names are
                    // still imported.
                    logger.error { "Error populate flow $distributionFolder/$distrName ${e.message}" }
                    null
                }
            }.flatten()
        // Only flows with a destination or chart node are returned, since the others need no job
        // run.
        return dashboards.filterNot { it.skipJobRun }.map { it.flowId }
    }

    /**
     * Imports the sample files of the given connectors.
     *
     * @param connectors connectors whose sample files are imported
     * @return map of file data images by connector id
     */
    private suspend fun importFileDataImageMap(connectors: List<ConnectorInfo>): Map<String, FileDataImage> {
        // Each connector's sample file is linked by path and name, then parsed with the
        // connector's file format; with duplicate connector ids the last one wins in the map.
        return connectors.associate { connectorInfo ->
            // Link file and create file data image
            val filePath = connectorInfo.sampleDataFile
            val fileLink = fileLinksRepository.createOrGet(filePath, connectorInfo.name)
            val dataFormat = connectorInfo.fileFormat
            val fileDataImage = driveItemManager.parseFile(fileLink, dataFormat)
            connectorInfo.id to fileDataImage
        }
    }

    private fun ConnectorInfo.convertConnectorInfo(): ConnectorInfo {
        // Conversion happens only when the format is empty and the schema carries real data source
        // properties; any other connector is returned as is.
        if (this.fileFormat is EmptyFileFormat && this.schema.dataSourceProperties !is EmptyDataSourceProperties) {
            return this.copy(
                fileFormat = getFileFormat(this.schema.dataSourceProperties),
                fileSchema = getFileSchema(this.schema)
            )
        }
        return this
    }

    private suspend fun importFlow(flowName: String, exportContainer: ExportedFlow): Pair<FlowId, Boolean> {
        val container = exportContainer.container
        val nodes = exportContainer.nodes
        val description = exportContainer.description
        // A container version other than 3 is logged but not rejected.
        if (container != 3) {
            logger.error { "Unsupported container version: $container" }
            logger.warn { "Trying to import anyway" }
        }
        val invalidNodes = checkInvalidNodes(nodes, flowName)

        val originalGD = elementFactory.createGraphDeclaration(exportContainer.graph)

        // Connections are resolved before the transaction, keyed by node id, so the transaction
        // block only looks them up.
        val destinationNodeToConnection =
            originalGD.allNodes.asSequence().filterIsInstance<DestinationNode>().associate {
                it.id to it.connection.getRealConnection()
            }

        val changeSet =
            graphManager.transactionWithChangeSet(originalGD) {
                originalGD.allNodes.forEach { node ->
                    modifyNodesIfNeeded(
                        node,
                        destinationNodeToConnection,
                        invalidNodes
                    )
                }
            }

        // The committed declaration, not originalGD, is what gets stored, uploaded and inspected
        // below.
        val graphDeclaration = graphManager.commitChangeSet(originalGD, changeSet)
        val flowId = flowsImporter.create(flowName, description, exportContainer.params)
        flowSettingsManager.withExactFlowSettings(flowId, exportContainer.params)

        // Waits 100 ms after the flow and its settings are stored and before graph memory and the
        // graph are written.
        delay(100.milliseconds)

        exportContainer.graphMemory?.also {
            // Graph memory is skipped when absent, and empty dictionaries are dropped before the
            // update.
            graphMemoryRepository.update(flowId, it.dictionaries.filterNot { it.isEmpty() })
        }

        // The graph update is requested with async = true, and the source file uploads follow it.
        flowsImporter.updateFlow(flowId, flowName, graphDeclaration, async = true)

        sendSourceFilesToServer(graphDeclaration)

        val noJobRun = graphDeclaration.allNodes.none { it is DestinationNode || it is ChartNode }

        return Pair(flowId, noJobRun)
    }

    /**
     * Sends source files to the server.
     *
     * @param originalGD graph declaration whose source files are uploaded
     */
    private suspend fun sendSourceFilesToServer(originalGD: GraphDeclaration) {
        // Only source nodes backed by a FileDataImage upload their linked file, one after another.
        originalGD.allNodes.asSequence().filterIsInstance<SourceNode>().forEach {
            val dataImage = it.dataImage
            if (dataImage is FileDataImage) fileLinksRepository.uploadFile(dataImage.fileLink)
        }
    }

    private fun GraphTransaction.modifyNodesIfNeeded(
        node: Node,
        destinationNodeToConnection: Map<NodeId, Connection>,
        invalidNodes: List<String>,
    ) {
        when (node) {
            is DestinationNode -> {
                val destinationNode = node
                // The map was built from the same node list, so a missing entry throws
                // IllegalArgumentException and aborts this flow's import.
                val connection =
                    destinationNodeToConnection[destinationNode.id]
                        ?: throw IllegalArgumentException("Connection for node ${destinationNode.id} not found")
                // The node's connection is set to the resolved one together with outputPath; the
                // returned update is then applied to this transaction.
                val update = destinationNode.updateDestinationConnection(connection, outputPath.toString())
                update(this)
            }

            is FilterNode -> {
                val filterNode = node
                // Filter nodes whose type changed schema are re-applied; all other nodes are left
                // untouched.
                if (invalidNodes.contains(filterNode.typeId)) {
                    applyNode(node.id)
                }
            }

            else -> { }
        }
    }

    private fun checkInvalidNodes(
        nodes: Set<NodeTypeHash>,
        flowName: String
    ): List<String> {
        val invalidNodes =
            nodes.mapNotNull { nodeTypeHash ->
                val nodeTypeId = nodeTypeHash.node
                val nodeHash = nodeTypeHash.hash
                // An unknown node type gives a null hash, which never equals the exported one, so
                // it is reported as changed too.
                val nodeIntrospectionHash = IntrospectionRoot.nodes[nodeTypeId]?.calculateHash()
                if (nodeIntrospectionHash != nodeHash) nodeTypeId else null
            }
        // Changed nodes are only logged; their type ids are returned for modifyNodesIfNeeded to
        // act on.
        if (invalidNodes.isNotEmpty()) {
            logger.warn { "In flow \"$flowName\" the following nodes has changed schema: ${invalidNodes.joinToString()}" }
            logger.info { "Try to import with invalid nodes" }
        }
        return invalidNodes
    }

    private suspend fun Connection.getRealConnection(): Connection {
        val connectorId = this.connectorId.id
        // The stored connector is looked up by id and type; when found its connectorId replaces
        // the exported one, otherwise the local file connection is used.
        val connectorMeta = this@FlowImporter.connectorProvider.find(connectorId, this.type)

        return if (connectorMeta != null) {
            this.copy(connectorId = connectorMeta.connectorId)
        } else {
            Connection.localFileConnection
        }
    }

    companion object {
        val logger = KotlinLogging.logger { }
        private const val TABULA_SUFFIX = ".tabula"
        private const val TOMAT_SUFFIX = ".tomat"
    }
}
