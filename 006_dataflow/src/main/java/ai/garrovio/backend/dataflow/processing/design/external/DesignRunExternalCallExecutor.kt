/*
 * Runs the external API calls of one declared external-calls node in a design run and reports
 * their progress as a flow of batch task progress states. runExternalCallFlow finds the node in
 * the compiled graph and wraps a flow whose body calls setupExternalCallFlow in
 * ExternalCallProgressFlow, which yields the progress states. setupExternalCallFlow delegates to
 * startExecution and turns failures into REJECTED statuses. startExecution either refreshes node
 * metadata only, or picks a data builder by the node's class and hands the built parts to the
 * external calls executor. API calls for the node are stopped both when the lifetime terminates
 * and when the flow completes.
 */
package ai.garrovio.backend.dataflow.processing.design.external

import ai.garrovio.backend.dataflow.processing.design.core.DesignRunStateController
import ai.garrovio.backend.dataflow.processing.design.external.api.builder.ExternalApiDataBuilder
import ai.garrovio.backend.dataflow.processing.design.query.DesignRunQueryManager
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunGraphNodeUpdater
import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.external.calls.ExternalNodeApiCallsExecutor
import ai.garrovio.external.calls.RowReceivedEvent
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.exceptions.CommonAppException
import ai.garrovio.types.api.external.MetaOnly
import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.api.flows.BatchTaskProgressStatus
import ai.garrovio.types.graph.DesignRunChangeNodeAction
import ai.garrovio.types.identifiers.NodeId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.transformWhile
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass

/**
 * dataBuilders is looked up by the exact runtime class of a node, so a node class with no entry of
 * its own gets no builder.
 */
class DesignRunExternalCallExecutor(
    private val lifetime: Lifetime,
    private val stateController: DesignRunStateController,
    private val queries: DesignRunQueryManager,
    private val updates: DesignRunUpdateManager,
    private val externalNodeApiCallsExecutor: ExternalNodeApiCallsExecutor,
    private val designRunGraphNodeUpdater: DesignRunGraphNodeUpdater,
    private val dataBuilders: Map<KClass<out DeclaredExternalCallsNode>, ExternalApiDataBuilder<DeclaredExternalCallsNode>>,
) {

    fun runExternalCallFlow(
        updateMode: UpdateMode,
        nodeId: NodeId,
    ): Flow<BatchTaskProgressState> {
        // The stop hook is registered on every call and before the node lookup, so it is in place
        // even when an empty flow is returned.
        lifetime.onTerminationIfAlive {
            logger.info { "Stop to execute external call for $nodeId on lifetime termination" }
            externalNodeApiCallsExecutor.stopApiCalls(nodeId)
        }

        // An unknown id, or a node that is not an external-calls node, gives an empty flow that
        // completes at once without any status.
        val declaredNode = stateController.compiledGraph.nodeByIdOrNull(nodeId) as? DeclaredExternalCallsNode
            ?: return emptyFlow()
        val declaration = declaredNode.declaration

        logger.info { "Starting to execute external call for ${declaration.logName()}" }

        // The flow body runs only when the returned flow is collected; onCompletion stops the
        // node's API calls after normal completion, an error or cancellation alike.
        return ExternalCallProgressFlow(
            flow { setupExternalCallFlow(declaredNode, updateMode, this) }
        ).catch(DesignRunExternalCallExecutorRunExternalCallFlowClosure5(declaration))
            .transformWhile(DesignRunExternalCallExecutorRunExternalCallFlowClosure6())
            .onCompletion {
                logger.info { "Completed execution of ${declaration.logName()}" }
                externalNodeApiCallsExecutor.stopApiCalls(declaredNode.id)
            }
    }

    private suspend fun setupExternalCallFlow(
        node: DeclaredExternalCallsNode,
        updateMode: UpdateMode,
        flow: FlowCollector<RowReceivedEvent>,
    ) {

        val declaration = node.declaration

        // The catch order matters: CommonAppException is caught before Exception so its own
        // message reaches the REJECTED status, while other exceptions are rewrapped.
        try {
            startExecution(node, stateController, queries, updates, updateMode, flow)
        } catch (error: CancellationException) {
            // cancellation ends the flow silently, no status is reported
        } catch (error: CommonAppException) {
            logger.warn { "Error in external calls flow for ${declaration.logName()}: ${error.message}" }
            StatusUtils.sendStatus(
                BatchTaskProgressStatus.REJECTED,
                flow,
                error
            )
        } catch (error: Exception) {
            // A message is chosen as the error's own message, then its cause's, then a fallback;
            // for example, a null message with cause message "timeout" gives "timeout", reported
            // as "Stop external calls flow: timeout".
            val errorMessage = error.message ?: error.cause?.message
                ?: "unknown error, exceptionClass = ${error::class.simpleName}"
            logger.error { "Error in external calls flow for ${declaration.logName()}: $errorMessage" }
            StatusUtils.sendStatus(
                BatchTaskProgressStatus.REJECTED,
                flow,
                CommonAppException.createFromException(
                    IllegalStateException("Stop external calls flow: $errorMessage")
                )
            )
        }
    }

    private suspend fun startExecution(
        node: DeclaredExternalCallsNode,
        stateController: DesignRunStateController,
        queries: DesignRunQueryManager,
        updates: DesignRunUpdateManager,
        updateMode: UpdateMode,
        flow: FlowCollector<RowReceivedEvent>,
    ) {
        // MetaOnly makes no API calls: it updates the node meta with a NO_OP action and reports a
        // finish status.
        if (updateMode is MetaOnly) {
            designRunGraphNodeUpdater.updateNodeMeta(
                compiledGraph = stateController.compiledGraph,
                queries = queries,
                updates = updates,
                nodeId = node.id,
                action = DesignRunChangeNodeAction.NO_OP
            )
            StatusUtils.sendFinishStatus(flow)
            return
        }
        // With no builder for the node's class, or a null build result, this returns without
        // starting calls or sending any status; the builder also gets the collector as its
        // handler.
        val (requestTemplate, rowProcessor, data) = dataBuilders[node::class]?.build(
            stateController = stateController,
            queries = queries,
            node = node,
            updateMode = updateMode,
            handler = flow,
        ) ?: return

        externalNodeApiCallsExecutor.startExternalCallExecution(
            nodeId = node.id,
            config = data,
            updateMode = updateMode,
            flow = flow,
            rowProcessor = rowProcessor,
            apiRequestTemplate = requestTemplate,
        )
    }

    internal companion object {
        internal val logger = KotlinLogging.logger {}
    }
}
