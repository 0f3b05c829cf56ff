/*
 * Carries the server's replies on the app's websocket: a GarrovioSubscriptionResult names the
 * message type and, for data, one payload of the sealed class, which kotlinx.serialization tells
 * apart by serial name. Payloads that hold an OperationState go through OperationStateSerializer.
 * It maps each state to a flat surrogate with one field set, and reads it back by checking those
 * fields in a fixed order.
 */
package ai.garrovio.api.types.webscoket

import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.graph.GraphAndMemoryChangeSet
import ai.garrovio.graph.nodes.base.NodeStateWithDataRaw
import ai.garrovio.tools.coroutines.OperationState
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.graph.NodeState
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** One answer of the server on the app's websocket, to the client's [request] when it answers one. */
@Serializable
data class GarrovioSubscriptionResult(
    val request: GarrovioWebsocketRequest? = null,
    val messageType: WebsocketServerMessages,
    val payload: GarrovioSubscriptionResultPayload? = null,
)

/** The data a subscription sends. */
@Serializable
sealed class GarrovioSubscriptionResultPayload

/**
 * The serial name, not the class name, is written as the type discriminator, so renaming the class
 * leaves the sent form unchanged.
 */
@Serializable
@SerialName("AllNodesStateChange")
data class SubscribeAllNodesStateChangeResultPayload(val nodeStates: List<NodeState>) : GarrovioSubscriptionResultPayload()

@Serializable
@SerialName("NodeStateChange")
data class SubscribeNodeStateChangeResultPayload(val nodeState: NodeStateWithDataRaw) : GarrovioSubscriptionResultPayload()

@Serializable
@SerialName("FlowGraphChange")
data class SubscribeFlowGraphChangeResultPayload(val changeSet: GraphAndMemoryChangeSet) : GarrovioSubscriptionResultPayload()

@Serializable
@SerialName("JobRunStateChange")
data class SubscribeJobRunStateChangeResultPayload(val jobRun: JobRunDescriptor) : GarrovioSubscriptionResultPayload()

@Serializable
@SerialName("FlowJobRunLife")
data class SubscribeFlowJobRunLifeResultPayload(val jobRun: JobRunDescriptor) : GarrovioSubscriptionResultPayload()

/**
 * With Unit as the result type, a finished state says only that the operation is done.
 */
@Serializable
@SerialName("FileDataImageChanged")
data class SubscribeFileDataImageChangedResultPayload(
    @Serializable(with = OperationStateSerializer::class) val state: OperationState<Unit>,
) : GarrovioSubscriptionResultPayload()

/**
 * Here a finished migration carries a String result.
 */
@Serializable
@SerialName("MigrateUser")
data class SubscribeMigrateUserResultPayload(
    @Serializable(with = OperationStateSerializer::class) val state: OperationState<String>,
) : GarrovioSubscriptionResultPayload()

@Serializable
@SerialName("DesignRunExternalCall")
data class SubscribeDesignRunExternalCallResultPayload(val progress: BatchTaskProgressState) : GarrovioSubscriptionResultPayload()

/** The sent form of an [OperationState]: one of its progress, its result or its error is set. */
@Serializable
private class OperationStateSurrogate<T>(
    val progress: Int? = null,
    val result: T? = null,
    val error: String? = null,
)

/** Sends an [OperationState] with a result of [resultSerializer]'s type as its progress, result or error. */
class OperationStateSerializer<T>(resultSerializer: KSerializer<T>) : KSerializer<OperationState<T>> {
    // The surrogate is built from the result's serializer, so its result field is written in T's
    // own form.
    private val surrogate = OperationStateSurrogate.serializer(resultSerializer)

    // The descriptor is the surrogate's, since the surrogate is what goes on the wire.
    override val descriptor = surrogate.descriptor

    override fun serialize(encoder: Encoder, value: OperationState<T>) {
        // Each state sets one field and leaves the others null: Progress(40) becomes a surrogate
        // with progress 40, and Error("x") one with error "x".
        val sent = when (value) {
            is OperationState.Progress -> OperationStateSurrogate<T>(progress = value.progress)
            is OperationState.Result -> OperationStateSurrogate(result = value.result)
            is OperationState.Error -> OperationStateSurrogate<T>(error = value.message)
        }
        encoder.encodeSerializableValue(surrogate, sent)
    }

    override fun deserialize(decoder: Decoder): OperationState<T> {
        val received = decoder.decodeSerializableValue(surrogate)
        // Error is checked before progress, so a message with both set reads as an error, and one
        // with neither reads as a finished result.
        return when {
            received.error != null -> OperationState.error(received.error)
            received.progress != null -> OperationState.progress(received.progress)
            else -> {
                // The surrogate knows the result only as T?, so it is cast back to T, and an
                // absent result comes through as null.
                @Suppress("UNCHECKED_CAST")
                OperationState.finish(received.result as T)
            }
        }
    }
}
