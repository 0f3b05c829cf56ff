/*
 * Turns websocket request payloads into shared result flows for the websocket layer.
 * executeSubscription hands each request to a SubscriptionManager, which calls handleRequest as
 * its factory to build the source flow. closeSubscription and design-run disposal both go through
 * resetSubscription on that same manager. handleRequest picks the source by the payload's concrete
 * type: design-run subscriptions, job-run state, drive data images, user migration or external
 * calls. The flows run in one coroutine scope bound to the given lifetime.
 */
package ai.garrovio.backend.subscriptions

import ai.garrovio.api.types.webscoket.DesignRunExternalCallPayload
import ai.garrovio.api.types.webscoket.FileDataImageChangedRequestPayload
import ai.garrovio.api.types.webscoket.MigrateUserRequestPayload
import ai.garrovio.api.types.webscoket.GarrovioSubscriptionResultPayload
import ai.garrovio.api.types.webscoket.GarrovioWebsocketRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeAllNodesStateChangeResultPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowGraphChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeFlowJobRunLifeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeJobRunStateChangeRequestPayload
import ai.garrovio.api.types.webscoket.SubscribeNodeStateChangeRequestPayload
import ai.garrovio.backend.dataflow.datamanagers.dataset.DriveItemManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunManager
import ai.garrovio.backend.dataflow.processing.design.core.DesignRunSubscriptionManager
import ai.garrovio.backend.dataflow.processing.runtime.JobRunsProvider
import ai.garrovio.backend.repositories.migration.MigrationService
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.multithread.SubscriptionManager
import ai.garrovio.types.identifiers.FlowId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

public class GarrovioSubscriptionHandler(
    lifetime: Lifetime,
    private val designRunManager: DesignRunManager,
    private val jobRunProvider: JobRunsProvider,
    private val driveItemManager: DriveItemManager,
    private val migrationService: MigrationService,
) {
    /**
     * Must stay declared above wsSubscriptions: Kotlin runs property initializers top to bottom,
     * so moving it below would hand the manager an uninitialized scope.
     */
    private val coroutineScope: CoroutineScope = buildAppDefaultCoroutineScope(
        "GarrovioSubscriptionHandlerCoroutineScope",
        logger,
        lifetime,
        APP_DISPATCHERS_SHORT_TERM_TASK,
    )

    /**
     * The factory lambda builds the flow from the request alone and ignores the manager's other
     * two arguments.
     */
    private val wsSubscriptions =
        SubscriptionManager<GarrovioWebsocketRequestPayload, GarrovioSubscriptionResultPayload>(
            lifetime,
            "GarrovioSubscriptionHandler",
            coroutineScope,
            MAX_WEBSOCKET_SUBSCRIPTIONS,
        ) { subscribeRequest, _, _ ->
            handleRequest(subscribeRequest)
        }

    private fun handleRequest(subscribeRequest: GarrovioWebsocketRequestPayload): Flow<GarrovioSubscriptionResultPayload> {
        // The first three branches get the design run for the payload's flowId through
        // getDesignRunSubscriptions, so they also register disposal cleanup. The other branches
        // call their services directly. Any payload type not listed yields emptyFlow(), which
        // completes at once without emitting.
        return when (subscribeRequest) {
            is SubscribeAllNodesStateChangeRequestPayload ->
                getDesignRunSubscriptions(
                    subscribeRequest,
                    subscribeRequest.flowId,
                )
                    .subscribeAllNodesStateChange()
                    .map { newState ->
                        SubscribeAllNodesStateChangeResultPayload(newState)
                    }

            is SubscribeNodeStateChangeRequestPayload ->
                NodeStateChangeFlow(
                    getDesignRunSubscriptions(
                        subscribeRequest,
                        subscribeRequest.flowId,
                    )
                        .subscribeNodeStateChangeWithData(subscribeRequest.nodeId)
                )

            is SubscribeFlowGraphChangeRequestPayload ->
                GraphChangeFlow(
                    getDesignRunSubscriptions(subscribeRequest, subscribeRequest.flowId)
                        .subscribeFlowChanged("SubscribeFlowGraphChangeRequest(${subscribeRequest.flowId.display()})")
                )

            is SubscribeJobRunStateChangeRequestPayload ->
                JobRunStateChangeFlow(
                    jobRunProvider.subscribeJobRunStateChangeBlocking(subscribeRequest.jobRunId)
                )

            is SubscribeFlowJobRunLifeRequestPayload ->
                GarrovioSubscriptionHandlerMap5(
                    jobRunProvider.subscribeFlowJobRunStateChange(subscribeRequest.flowJobId)
                )

            is FileDataImageChangedRequestPayload ->
                GarrovioSubscriptionHandlerMap6(
                    driveItemManager.commitDataImage(subscribeRequest.dataImageId)
                )

            is MigrateUserRequestPayload ->
                GarrovioSubscriptionHandlerMap7(
                    migrationService.runMigration()
                        .debounce(userEventDebounce)
                )

            is DesignRunExternalCallPayload ->
                HandleRequestMappedFlow(
                    designRunManager.runExternalCallExecution(subscribeRequest)
                )

            else -> emptyFlow()
        }
    }

    /**
     * Registers a callback that resets the subscription keyed by this exact request when the
     * design run for flowId is disposed, so clients do not stay attached to a flow of a disposed
     * run.
     */
    private fun getDesignRunSubscriptions(
        subscribeRequest: GarrovioWebsocketRequestPayload,
        flowId: FlowId,
    ): DesignRunSubscriptionManager {
        return designRunManager.getDesignRunWithCleanup(
            flowId,
            {
                wsSubscriptions.resetSubscription(subscribeRequest, "DesignRun disposed: $subscribeRequest", true)
            },
        ).subscriptions
    }

    /**
     * Returns the shared flow for this request, building it through handleRequest when the manager
     * has none yet. The request's own withReplayCache flag is passed as the replay choice.
     */
    public fun executeSubscription(subscribeRequest: GarrovioWebsocketRequestPayload): SharedFlow<GarrovioSubscriptionResultPayload> {
        return wsSubscriptions.getOrSubscribe(subscribeRequest, subscribeRequest.withReplayCache)
    }

    public fun closeSubscription(
        subscribeRequest: GarrovioWebsocketRequestPayload,
        reason: String,
    ) {
        // Unlike the disposal path, this reset passes no third argument, so the manager's default
        // applies.
        wsSubscriptions.resetSubscription(subscribeRequest, "Close websocket subscription: $reason")
    }

    public companion object {
        public const val MAX_WEBSOCKET_SUBSCRIPTIONS: Int = 20
        private val logger = KotlinLogging.logger {}
        /**
         * Only the migration branch uses this. With 200 ms, events at 0, 50 and 100 ms collapse
         * into the single 100 ms event, which is emitted at 300 ms if nothing newer arrives.
         */
        private val userEventDebounce: Duration = 200.toDuration(DurationUnit.MILLISECONDS)
    }
}
