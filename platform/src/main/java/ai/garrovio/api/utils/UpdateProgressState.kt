package ai.garrovio.api.utils

/**
 * Follows the progress of a transfer and hands it to [onProgress] (percent, bytes done, bytes in all)
 * each time the percent changes.
 */
class UpdateProgressState(
    private val onProgress: suspend (progress: Int, current: Long, total: Long) -> Unit,
) {
    private var lastProgress = -1

    /** [total] is -1 when the size is not known; then only the bytes done are told, at 0%. */
    suspend fun updateProgress(current: Long, total: Long) {
        val progress = if (total > 0) (current * 100 / total).toInt().coerceIn(0, 100) else 0
        if (progress != lastProgress) {
            lastProgress = progress
            onProgress(progress, current, total)
        }
    }
}
