package ai.garrovio.types.graph

import ai.garrovio.types.graph.tableData.FetchId
import ai.garrovio.types.identifiers.HashId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a node is in error. */
@Serializable
enum class ErrorNodeStateKind { Error, ErrorImport, UnlinkedNode, WrongInputState, Warn }

/**
 * Where a node of a design run stands: its result is out of date ([StaleNodeState]), being computed
 * ([FetchingNodeState]), ready ([OkNodeState]) or failed ([ErrorNodeState]). [currentHash] is the hash
 * of the node's settings the state is for; [version] grows with each new state of the node;
 * [lastOkFetchId] is the last result the node computed, kept while it computes the next one.
 */
@Serializable
sealed class NodeState {
    abstract val nodeId: NodeId
    abstract val currentHash: HashId
    abstract val version: Int
    abstract val lastOkFetchId: FetchId?

    /** The result computed for this state, when there is one. */
    open val currentFetchId: FetchId? get() = null

    /** The result to show: this state's, else the last one computed. */
    val effectiveFetchId: FetchId? get() = currentFetchId ?: lastOkFetchId

    /** The name of the state, as logs and the front end show it. */
    abstract val currentStatus: String

    open val errorKind: ErrorNodeStateKind? get() = null

    open fun isSample(): Boolean = false

    /** Whether the node is done computing this state: it is ready or failed. */
    val isFiniteState: Boolean get() = this is OkNodeState || this is ErrorNodeState

    fun stateLabel(): String = "$currentStatus(node=${nodeId.id}, hash=${currentHash.hash}, version=$version)"

    fun setStale(prefingerprint: HashId): StaleNodeState =
        StaleNodeState(nodeId, prefingerprint, version + 1, lastOkFetchId)

    fun setFetching(prefingerprint: HashId, estimatedRowsCount: String? = null): FetchingNodeState =
        FetchingNodeState(nodeId, prefingerprint, version + 1, lastOkFetchId, estimatedRowsCount)

    fun setOk(nodeFingerprint: HashId, currentFetchId: FetchId, isSample: Boolean): OkNodeState =
        OkNodeState(nodeId, nodeFingerprint, version + 1, currentFetchId, currentFetchId, isSample)

    /** The error state of the node: [userFriendlyError] is shown to the user, [error] goes to the logs. */
    fun setError(
        prefingerprint: HashId,
        userFriendlyError: String,
        errorKind: ErrorNodeStateKind,
        error: String? = null,
    ): ErrorNodeState = ErrorNodeState(
        nodeId, prefingerprint, version + 1, lastOkFetchId, errorKind, userFriendlyError, error ?: userFriendlyError,
    )

    companion object {
        fun staleState(nodeId: NodeId, hash: HashId): StaleNodeState = StaleNodeState(nodeId, hash, 0, null)

        fun fetchingState(nodeId: NodeId, hash: HashId, estimatedRowsCount: String? = null): FetchingNodeState =
            FetchingNodeState(nodeId, hash, 0, null, estimatedRowsCount)

        fun errorState(
            nodeId: NodeId,
            fingerprint: HashId,
            error: String,
            errorKind: ErrorNodeStateKind = ErrorNodeStateKind.Error,
        ): ErrorNodeState = ErrorNodeState(nodeId, fingerprint, 0, null, errorKind, error, error)
    }
}

/** The node's result is out of date and waits to be computed. */
@Serializable
@SerialName("Stale")
data class StaleNodeState(
    override val nodeId: NodeId,
    override val currentHash: HashId,
    override val version: Int,
    override val lastOkFetchId: FetchId?,
) : NodeState() {
    override val currentStatus: String get() = "Stale"
}

/** The node's result is being computed; [estimatedRowsCount] rows are expected. */
@Serializable
@SerialName("Fetching")
data class FetchingNodeState(
    override val nodeId: NodeId,
    override val currentHash: HashId,
    override val version: Int,
    override val lastOkFetchId: FetchId?,
    val estimatedRowsCount: String? = null,
) : NodeState() {
    override val currentStatus: String get() = "Fetching"
}

/** The node's result [currentFetchId] is ready; [isSample] tells whether it holds a sample of the rows only. */
@Serializable
@SerialName("Ok")
data class OkNodeState(
    override val nodeId: NodeId,
    override val currentHash: HashId,
    override val version: Int,
    override val lastOkFetchId: FetchId?,
    override val currentFetchId: FetchId?,
    @get:JvmName("sampleFlag") val isSample: Boolean,
) : NodeState() {
    override val currentStatus: String get() = "Ok"

    override fun isSample(): Boolean = isSample
}

/** The node failed: [error] is shown to the user, [originalError] logged. */
@Serializable
@SerialName("Error")
data class ErrorNodeState(
    override val nodeId: NodeId,
    override val currentHash: HashId,
    override val version: Int,
    override val lastOkFetchId: FetchId?,
    override val errorKind: ErrorNodeStateKind,
    val error: String,
    val originalError: String,
) : NodeState() {
    override val currentStatus: String get() = "Error"
}
