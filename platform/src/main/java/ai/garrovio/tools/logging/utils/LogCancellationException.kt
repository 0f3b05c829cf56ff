package ai.garrovio.tools.logging.utils

import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CancellationException

/** A cancellation is expected and logged as info with [errorMessage]; anything else is an error, with [internalMessage]. */
fun logCancellationException(
    logger: KLogger,
    throwable: Throwable,
    errorMessage: () -> Any?,
    internalMessage: () -> Any?,
) {
    if (throwable is CancellationException) {
        logger.info(errorMessage)
    } else {
        logger.error(throwable, internalMessage)
    }
}
