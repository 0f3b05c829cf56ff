package ai.garrovio.types.api.flows

import ai.garrovio.types.api.exceptions.AppErrorDetails
import kotlinx.serialization.Serializable

@Serializable
enum class BatchTaskProgressStatus { STARTED, IN_PROGRESS, FINISHED, REJECTED }

/**
 * The progress of a batch of external calls: [processed] rows have their result,
 * the call for row [pending] is under way, of [total] calls.
 */
@Serializable
data class BatchTaskProgressState(
    val status: BatchTaskProgressStatus,
    val processed: Int,
    val pending: Int,
    val total: Int,
    val error: AppErrorDetails? = null,
) {
    /** Whether no more progress follows: the batch is done or was rejected. */
    val finished: Boolean
        get() = status == BatchTaskProgressStatus.FINISHED || status == BatchTaskProgressStatus.REJECTED

    companion object {
        fun start(resultSize: Int, externalCallsCount: Int, totalExternalCallsCount: Int) =
            BatchTaskProgressState(BatchTaskProgressStatus.STARTED, resultSize, externalCallsCount, totalExternalCallsCount)

        fun progress(resultSize: Int, externalCallsCount: Int, totalExternalCallsCount: Int) =
            BatchTaskProgressState(BatchTaskProgressStatus.IN_PROGRESS, resultSize, externalCallsCount, totalExternalCallsCount)

        fun finish(resultSize: Int, totalExternalCallsCount: Int) =
            BatchTaskProgressState(BatchTaskProgressStatus.FINISHED, resultSize, resultSize, totalExternalCallsCount)

        fun error(
            error: AppErrorDetails,
            externalCallsCount: Int = 0,
            totalExternalCallsCount: Int = 0,
            status: BatchTaskProgressStatus? = BatchTaskProgressStatus.REJECTED,
        ) = BatchTaskProgressState(
            status ?: BatchTaskProgressStatus.REJECTED,
            0,
            externalCallsCount,
            totalExternalCallsCount,
            error,
        )
    }
}
