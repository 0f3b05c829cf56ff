package ai.garrovio.api.types.webscoket

import ai.garrovio.types.api.external.UpdateMode
import ai.garrovio.types.api.logs.LogLevel
import ai.garrovio.types.identifiers.DataImageId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One message of a client on the app's websocket. */
@Serializable
data class GarrovioWebsocketRequest(
    val messageType: WebsocketClientMessages,
    val payload: GarrovioWebsocketRequestPayload = EmptyRequestPayload,
)

/**
 * What a websocket message is about. A subscription is shared by all the requests with equal payloads;
 * with [withReplayCache] a new subscriber first gets the last value sent.
 */
@Serializable
sealed class GarrovioWebsocketRequestPayload {
    open val withReplayCache: Boolean get() = true
}

/** No payload: the control messages (init, terminate) carry none. */
@Serializable
@SerialName("Empty")
data object EmptyRequestPayload : GarrovioWebsocketRequestPayload()

/** The states of all the nodes of a flow's design run. */
@Serializable
@SerialName("SubscribeAllNodesStateChange")
data class SubscribeAllNodesStateChangeRequestPayload(val flowId: FlowId) : GarrovioWebsocketRequestPayload()

/** The state of one node of a flow's design run, with its table data. */
@Serializable
@SerialName("SubscribeNodeStateChange")
data class SubscribeNodeStateChangeRequestPayload(
    val flowId: FlowId,
    val nodeId: NodeId,
) : GarrovioWebsocketRequestPayload()

/** The changes to a flow's graph and memory; a change set is sent once, never replayed to a later subscriber. */
@Serializable
@SerialName("SubscribeFlowGraphChange")
data class SubscribeFlowGraphChangeRequestPayload(val flowId: FlowId) : GarrovioWebsocketRequestPayload() {
    override val withReplayCache: Boolean get() = false
}

/** The state of one job run. */
@Serializable
@SerialName("SubscribeJobRunStateChange")
data class SubscribeJobRunStateChangeRequestPayload(val jobRunId: JobRunId) : GarrovioWebsocketRequestPayload()

/** The job runs of a flow job, as they start and end. */
@Serializable
@SerialName("SubscribeFlowJobRunLife")
data class SubscribeFlowJobRunLifeRequestPayload(val flowJobId: FlowJobId) : GarrovioWebsocketRequestPayload()

/** The commit of a file's data image. */
@Serializable
@SerialName("FileDataImageChanged")
data class FileDataImageChangedRequestPayload(val dataImageId: DataImageId) : GarrovioWebsocketRequestPayload()

/** The migration of the local user's data to the sync server. */
@Serializable
@SerialName("MigrateUser")
data object MigrateUserRequestPayload : GarrovioWebsocketRequestPayload()

/** The external calls (API, enrichment, AI) of a node, for the rows [updateMode] names. */
@Serializable
@SerialName("DesignRunExternalCall")
data class DesignRunExternalCallPayload(
    val flowId: FlowId,
    val nodeId: NodeId,
    val updateMode: UpdateMode,
) : GarrovioWebsocketRequestPayload()

/** A message the front end logs on the server. */
@Serializable
@SerialName("Log")
data class LogRequestPayload(val logMessage: LogMessage) : GarrovioWebsocketRequestPayload()

/** A log line of the front end: its level, the logger's [name] and the text. */
@Serializable
data class LogMessage(
    val level: LogLevel,
    val name: String,
    val message: String,
)

/** Drops the cached table data of a node, so that its design run computes it again. */
@Serializable
@SerialName("ResetTableDataCache")
data class ResetTableDataCache(
    val flowId: FlowId,
    val nodeId: NodeId,
) : GarrovioWebsocketRequestPayload()
