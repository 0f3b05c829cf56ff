package ai.garrovio.tools.coroutines

/** The state of a long operation: its progress in percent, then its result or its error. */
sealed class OperationState<out T> {
    data class Progress(val progress: Int) : OperationState<Nothing>()
    data class Result<out T>(val result: T) : OperationState<T>()
    data class Error(val message: String) : OperationState<Nothing>()

    /** Whether the operation still runs. */
    val isProgress: Boolean get() = this is Progress

    companion object {
        fun progress(progress: Int): OperationState<Nothing> = Progress(progress)
        fun <T> finish(result: T): OperationState<T> = Result(result)
        fun error(message: String): OperationState<Nothing> = Error(message)
    }
}
