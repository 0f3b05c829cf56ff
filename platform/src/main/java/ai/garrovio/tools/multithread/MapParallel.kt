package ai.garrovio.tools.multithread

import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_SHORT_TERM_TASK
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The elements processed by [elementProcessor] concurrently on [dispatcherProvider], at most [maxParallelJobs]
 * at a time, the results in the order of the elements. A failure cancels the others and is thrown.
 */
suspend fun <T, R> Iterable<T>.mapParallel(
    dispatcherProvider: CoroutineDispatcher = APP_DISPATCHERS_SHORT_TERM_TASK,
    maxParallelJobs: Int = Int.MAX_VALUE,
    elementProcessor: suspend (T) -> R,
): List<R> = coroutineScope {
    val permits = Semaphore(maxParallelJobs)
    map { element -> async(dispatcherProvider) { permits.withPermit { elementProcessor(element) } } }.awaitAll()
}

/**
 * The elements mapped by [transform] in chunks of [chunkSize], at most [maxThreads] chunks at a time,
 * the results in the order of the elements.
 */
suspend fun <T, R> List<T>.chunkedMapParallel(
    maxThreads: Int,
    chunkSize: Int,
    transform: suspend (T) -> R,
): List<R> =
    chunked(chunkSize)
        .mapParallel(APP_DISPATCHERS_DELAYED_RESULT_TASK, maxThreads) { chunk -> chunk.map { transform(it) } }
        .flatten()
