/*
 * Wraps a node-state flow collector so that each incoming state is turned into a
 * `NodeStateWithDataRaw` and passed on, with the table data attached when the state is finite and
 * has a fetch id. The data is fetched through the subscription manager. Each lookup runs inside a
 * Sentry span. That span is installed in `SentryReporter.currentSpan` for the duration of the
 * lookup and removed again before the result reaches `downstream`.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.tools.logging.SentryReporter
import ai.garrovio.types.graph.NodeState
import ai.garrovio.types.identifiers.NodeId

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Sentry
import io.sentry.SpanStatus

import kotlinx.coroutines.flow.FlowCollector

internal class NodeStateWithDataCollector<T : NodeState>(
    private val downstream: FlowCollector<NodeStateWithDataRaw>,
    private val nodeId: NodeId,
    private val subscriptionManager: DesignRunSubscriptionManager,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val op = nodeId.id
        // The span name is the class and method of the stack frame just above this one, built from
        // a throwaway `Throwable`.
        val opName = Throwable()
            .stackTrace[1]
            .run { "$className.$methodName" }
        var current: ISpan? = SentryReporter.currentSpan.get()
        // A finished span is dropped so the new span is not attached under it; a new transaction
        // is started instead.
        if (current?.isFinished == true) {
            SentryReporter.logger.debug { "Sentry span was finished, $current ($op)" }
            current = null
        }
        // Child of the still open current span, otherwise a new transaction
        val span: ISpan = current?.startChild(opName, op) ?: Sentry.startTransaction(opName, op)
        val type = "span"
        val name = (if (span is ITransaction) span.name else span.description).orEmpty()
        SentryReporter.logger.debug { "Start $type ${span.operation} | $name" }
        // The prior span is saved so that both the success path and the failure path can restore
        // it.
        val previousSpan = SentryReporter.currentSpan.get()
        SentryReporter.currentSpan.set(span)
        val stateWithData: NodeStateWithDataRaw = try {
            val nodeState = value
            val fetchId = nodeState.effectiveFetchId

            // States that are not finite never carry table data.
            if (!nodeState.isFiniteState) {
                NodeStateWithDataRaw(
                    nodeState = nodeState,
                    tableData = null,
                )
            } else if (fetchId == null) {
                // A finite state without a fetch id is still emitted, only without data.
                DesignRunSubscriptionManager.logger.warn {
                    "Table data was null: ${subscriptionManager.stateController.flowIdDisplayString}, $nodeId"
                }
                NodeStateWithDataRaw(
                    nodeState = nodeState,
                    tableData = null,
                )
            } else {
                val tableData =
                    subscriptionManager.queryManagerProvider.tryToGetNotEmptyTableData(
                        fetchId = fetchId,
                        nodeId = nodeId,
                    )
                DesignRunSubscriptionManager.logger.debug {
                    "Table for node $nodeId was sent"
                }
                NodeStateWithDataRaw(
                    nodeState = nodeState,
                    tableData = tableData,
                )
            }
        } catch (e: Throwable) {
            // Only `Exception`s are recorded on the span and reported; `Error`s still close the
            // span and are rethrown.
            if (e is Exception) {
                span.setThrowable(e)
                span.status = SpanStatus.INTERNAL_ERROR
                Sentry.captureException(e)
            }
            SentryReporter.logger.debug(
                DesignRunSubscriptionManagerSubscribeNodeStateChangeWithDataLambdaInlinedLocalSpanClosure0x4(type, span, name)
            )
            SentryReporter.currentSpan.set(previousSpan)
            span.finish()
            throw e
        }
        SentryReporter.logger.debug(
            DesignRunSubscriptionManagerSubscribeNodeStateChangeWithDataLambdaInlinedLocalSpanClosure0x3(type, span, name)
        )
        // The span is closed and the previous one restored before `downstream.emit`, so downstream
        // work is neither timed in this span nor sees it as current.
        SentryReporter.currentSpan.set(previousSpan)
        span.finish()
        downstream.emit(stateWithData)
    }
}
