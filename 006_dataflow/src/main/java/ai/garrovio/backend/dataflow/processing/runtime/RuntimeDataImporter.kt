/*
 * Gets a job run's file-backed source data ready before the graph runs, either by importing it
 * directly or by generating SQL for an external database. importTask passes every source node's
 * file data image to the DataImporter, optionally inside the caller's transaction.
 * importLocalFilesToExternalDB uses the compiled graph's branch tracking to pick only the file
 * sources that feed a destination node, then asks the DataExtractor for their SQL. Both set the
 * job run state to Importing and initialise the DestinationStore with the graph's destination
 * nodes before any data work starts.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.dataflow.datasource.DataExtractor
import ai.garrovio.backend.dataflow.datasource.DataImporter
import ai.garrovio.backend.dataflow.processing.runtime.states.JobRunStatesManager
import ai.garrovio.backend.db.common.sqlBuilder.TableCreationConfig
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunLogRepository
import ai.garrovio.core.graph.dataimage.FileDataImage
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.nodes.SourceNode
import ai.garrovio.graph.nodes.base.NodeWithDestination
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.identifiers.JobRunId
import io.github.oshai.kotlinlogging.KotlinLogging

class RuntimeDataImporter(
    jobRunDescriptor: JobRunDescriptor,
    private val flowSettings: FlowSettings,
    private val dataImporter: DataImporter,
    private val jobRunLogger: JobRunLogRepository,
    private val extractor: DataExtractor,
    private val jobRunStatesManager: JobRunStatesManager,
    private val graphDeclaration: GraphDeclaration,
    private val destinationStore: DestinationStore,
) {
    /**
     * Nullable and handed as is to every import call.
     */
    private val permissions: Permissions? = jobRunDescriptor.permissions
    private val jobRunId: JobRunId = jobRunDescriptor.id

    private suspend fun importDataImage(
        fileDataImage: FileDataImage,
        executionContext: ExecutionContext? = null,
    ) {
        // The transaction is taken from the context only when one is given; otherwise null is
        // passed.
        try {
            dataImporter.import(
                fileDataImage,
                flowSettings,
                false,
                false,
                permissions,
                executionContext?.transaction,
            )
        } catch (e: Throwable) {
            // The failure is logged with its message and then rethrown, so in importTask the first
            // failing image stops the remaining imports.
            jobRunLogger.appendJobRunLog(jobRunId, "Error while importing: ${e.message}", e)
            throw e
        }
    }

    suspend fun importLocalFilesToExternalDB(
        db: Database,
        compiledGraph: CompiledGraph,
        tableCreationConfig: TableCreationConfig,
    ): SQLWithDrop {
        jobRunStatesManager.setJobRunState(JobRunState.Importing)

        // Only nodes that write to a destination count here; they also decide which sources get
        // extracted below.
        val destinationNodes = graphDeclaration.allNodes
            .filterIsInstance<NodeWithDestination<*>>()

        logger.info { "Start Importing Local Files to external DB" }
        destinationStore.initDataDestination(destinationNodes)

        val graphTracking = compiledGraph.compileGraphTracking()

        // The hash set drops duplicates, so two destinations fed by the same file source lead to
        // one extraction of that file rather than two.
        val sourcesThatUsedInDestinations = destinationNodes
            .flatMap { destinationNode ->
                graphTracking.getBranchesByNodeId(destinationNode.id)
                    .flatMap { it.source }
                    .mapNotNull { it.declaration as? SourceNode }
                    .mapNotNull { it.dataImage.mainDataImage as? FileDataImage }
            }
            .toHashSet()

        // Failed extractions are logged and skipped
        val allExports = sourcesThatUsedInDestinations.mapNotNull { sourceFileDataImage ->
            try {
                extractor.extract(
                    sourceFileDataImage,
                    db,
                    tableCreationConfig,
                )
            } catch (e: Throwable) {
                jobRunLogger.appendJobRunLog(
                    jobRunId,
                    "Error while generating sql for local file export: ${e.message}", e,
                )
                null
            }
        }
        // The size counts only successful extractions, which can be fewer than the set of sources
        // above.
        logger.info { "Importing Local Files to external DB finished, size: ${allExports.size}" }

        // Statements and drop SQL are concatenated in the same source order; the third list is
        // always empty on this path.
        return SQLWithDrop(
            allExports.flatMap { it.statements },
            allExports.flatMap { it.dropSQL },
            emptyList(),
        )
    }

    /**
     * No failure is caught here, so an import error propagates to the caller after it has been
     * logged.
     */
    suspend fun importTask(executionContext: ExecutionContext? = null): Boolean {
        jobRunStatesManager.setJobRunState(JobRunState.Importing)

        val nodes = graphDeclaration.allNodes

        val sourceNodes = nodes
            .filterIsInstance<SourceNode>()

        val destinationNodes = nodes
            .filterIsInstance<NodeWithDestination<*>>()

        destinationStore.initDataDestination(destinationNodes)

        sourceNodes
            .mapNotNull { it.dataImage.mainDataImage as? FileDataImage }
            .forEach { fileDataImage ->
                importDataImage(fileDataImage, executionContext)
            }

        // Reports that source nodes exist, not that anything was imported: a graph whose only
        // source has no file image still returns true.
        return sourceNodes.isNotEmpty()
    }

    private companion object {
        private val logger = KotlinLogging.logger { }
    }
}
