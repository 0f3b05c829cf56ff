package ai.garrovio.backend.dataflow.processing.design.compilation

import ai.garrovio.backend.connectors.db.meta.CachedDatabaseMetaFetcher
import ai.garrovio.backend.dataflow.datamanagers.flow.FlowManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.enrichment.EnrichmentCompiler
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.GraphManager
import ai.garrovio.graph.TransactionChangeSet
import ai.garrovio.graph.declarations.GraphDeclaration
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.flow.FlowGraphWithMemory
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.types.graph.settings.flow.FlowSettings
import ai.garrovio.types.graph.settings.flow.FlowSettingsManager
import ai.garrovio.types.identifiers.FlowId

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Handles compilation and graph state management for a design run.
 *
 * This manager is responsible for:
 * - Initial graph state setup
 * - Graph compilation with change detection
 * - Compilation need assessment
 *
 * State updates go through the stateController.
 */
class DesignRunCompilationManager(
    private val stateController: DesignRunStateController,
    private val flowManager: FlowManager,
    private val graphManager: GraphManager,
    private val flowSettingsManager: FlowSettingsManager,
    internal val cachedDatabaseMetaFetcher: CachedDatabaseMetaFetcher,
    private val enrichmentCompiler: EnrichmentCompiler,
    private val updateManagerProvider: DesignRunUpdateManager,
) {

    private companion object {
        private val logger = KotlinLogging.logger {}

        /**
         * Epoch increment used when committing server-side changes to the graph.
         */
        private const val SERVER_PRIORITY_INCREMENT_EPOCH = 2
    }

    /**
     * Setup initial graph state by forcing compilation and committing a couple of times.
     * This ensures the graph is in a stable state before processing begins.
     */
    internal fun setupInitialGraphState(
        initialFlowState: FlowGraphWithMemory,
        flowSettings: FlowSettings
    ): Pair<FlowGraphWithMemory, CompiledGraph> {
        logger.info { "Initial graph setup for ${stateController.flowIdDisplayString}" }

        var initialFlowState = initialFlowState
        var newCompiledGraph: CompiledGraph

        var i = 0
        val maxIterations = 3

        // Runs at most three compile-and-commit passes and stops early once a pass yields no
        // changes. If the third pass still yields changes, the loop ends anyway. The returned
        // compiled graph was then built before that pass's changes were committed.
        do {
            if (i > 0) {
                logger.warn { "Additional recompilation for initial flow state ${stateController.flowIdDisplayString}, attempt=$i" }
            }

            // compile and commit repeatedly until no new changes appear
            val (compiledGraph, changeSet) = graphManager.compileAndUpdate(
                initialFlowState.flowGraph.graph,
                flowSettings,
                cachedDatabaseMetaFetcher,
                enrichmentCompiler,
                this::getLatestFlowDeclaration
            )

            newCompiledGraph = compiledGraph

            // Each pass commits its changes with the server epoch increment and records the exact
            // settings it compiled with. The next pass then compiles the updated graph.
            initialFlowState = initialFlowState.copy(
                flowGraph = initialFlowState.flowGraph.copy(
                    graph = graphManager.commitChangeSet(
                        initialFlowState.flowGraph.graph,
                        changeSet,
                        SERVER_PRIORITY_INCREMENT_EPOCH
                    ),
                    exactFlowSettings = flowSettings.exactFlowSettings
                )
            )

            i++
        } while (changeSet.isNotEmpty() && i < maxIterations)

        return initialFlowState to newCompiledGraph
    }

    /**
     * Compile and update the graph if needed, optionally updating nodes within compilation.
     * This method includes change detection and optimization for when nodes are updated during compilation.
     *
     * @param updateNodesDuringCompilation Whether to update nodes during compilation
     * @return Compiled graph after potential update
     */
    internal fun compileAndUpdateGraph(
        updateNodesDuringCompilation: Boolean = true,
    ): CompiledGraph {
        val flowSettings = flowSettingsManager.withExactFlowSettings(stateController.flowId)

        // Check if recompilation is actually needed with atomic state update
        val shouldCompile = checkCompileNeed(flowSettings)

        if (!shouldCompile) {
            // Return current compiled graph without recompilation
            return stateController.compiledGraph
        }

        // If compilation throws, lastCompiledFlowSettingsHash is set to the bitwise inverse of the
        // current hash, which can never equal it. The next checkCompileNeed then sees changed
        // settings and recompiles, even though lastCompiledEpoch already moved to this epoch.
        val (compiledGraph, changeSet) = try {
            compileCurrentGraph(flowSettings)
        } catch (e: Exception) {
            // Compilation did not complete: invalidate tracking so the next call recompiles
            stateController.updateState { state ->
                state.copy(lastCompiledFlowSettingsHash = flowSettings.hashCode().inv())
            }
            throw e
        }

        stateController.updateState { state ->
            // Update compiled graph with proper versioning
            if (compiledGraph.epoch >= state.compiledGraph.epoch) {
                state.copy(compiledGraph = compiledGraph)
            } else {
                state
            }
        }

        // During compilation some new changes could be applied
        if (updateNodesDuringCompilation && changeSet.isNotEmpty()) {
            logger.info { "Updating nodes while compiling: changes = ${changeSet.changesCount()}" }
            // Changes produced during compilation are forwarded only when the caller asked for it
            // and the set is non-empty.
            updateManagerProvider.updateGraphWithCommitResult(GraphAndMemoryChangeSet(changeSet))
        }

        // This reads back from state, so it may return a newer graph than the one compiled here.
        return stateController.compiledGraph
    }

    /**
     * Compile a temporary graph without affecting current state.
     *
     * @param graph Graph declaration to compile
     * @return Compiled graph
     */
    fun compileTemporaryGraph(graph: GraphDeclaration): CompiledGraph {
        // Uses the same settings and fetchers as a normal compile but does not read or update
        // tracking or state.
        return graphManager.compile(
            flowSettingsManager.withExactFlowSettings(stateController.flowId),
            cachedDatabaseMetaFetcher,
            enrichmentCompiler,
            graph,
        )
    }

    /**
     * Checks whether compilation is needed based on epoch changes and flow settings changes.
     * Thread-safe using atomic state update.
     */
    internal fun checkCompileNeed(flowSettings: FlowSettings): Boolean {
        var needCompile = false

        // Tracking is written before compilation starts, and on every call, including skips. A
        // concurrent caller for the same epoch and settings therefore gets false and returns the
        // existing compiled graph. needCompile is assigned inside the lambda and read after
        // updateState returns.
        stateController.updateState { state ->
            val graphEpoch = state.flowState.flowGraph.graph.epoch
            val compiledGraphEpoch = state.lastCompiledEpoch

            // Check if flow settings have changed
            val settingsChanged = state.lastCompiledFlowSettingsHash != flowSettings.hashCode()

            needCompile = when {
                // Settings are tested first, so changed settings force a compile even when the
                // epochs match.
                settingsChanged -> {
                    logger.debug { "Compile graph for epoch = $graphEpoch, last compiled epoch = $compiledGraphEpoch, flow settings changed" }
                    true
                }
                compiledGraphEpoch == graphEpoch -> {
                    logger.debug { "Graph already compiled for epoch $compiledGraphEpoch, skip compilation" }
                    false
                }
                // A graph epoch older than the tracked one still compiles, and tracking is moved
                // back to that older epoch.
                compiledGraphEpoch > graphEpoch -> {
                    logger.error { "GraphDeclaration epoch = $graphEpoch is older than compiled graph epoch = $compiledGraphEpoch, definitely error" }
                    true // Still compile
                }
                else -> {
                    logger.debug { "Compile graph for epoch = $graphEpoch, last compiled epoch = $compiledGraphEpoch" }
                    true
                }
            }

            // Update tracking state
            state.copy(
                lastCompiledEpoch = graphEpoch,
                lastCompiledFlowSettingsHash = flowSettings.hashCode()
            )
        }

        return needCompile
    }

    /**
     * Compiles the current graph declaration with the given flow settings.
     * @return Compiled graph and transaction change set
     */
    internal fun compileCurrentGraph(flowSettings: FlowSettings): Pair<CompiledGraph, TransactionChangeSet> {
        return graphManager.compileAndUpdate(
            stateController.graphDeclaration,
            flowSettings,
            cachedDatabaseMetaFetcher,
            enrichmentCompiler,
            this::getLatestFlowDeclaration
        )
    }

    /**
     * Get the latest flow declaration with timeout protection.
     */
    internal fun getLatestFlowDeclaration(flowId: FlowId): GraphDeclaration {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        // Blocks the calling thread so it can serve as the non-suspending declaration lookup
        // passed to compileAndUpdate. withTimeout throws if the fetch exceeds
        // defaultSubscriptionTimeout.
        return runBlocking {
            withTimeout(timeout) {
                flowManager.getGraphDeclaration(flowId)
            }
        }
    }
}
