package ai.garrovio.tools.multithread

import ai.garrovio.tools.lifetime.Lifetime
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Shares one flow per key among its subscribers: the flow [flowBuilder] builds for a key is collected in
 * [scope] while someone subscribes, through a buffer of [bufferCapacity] values. All end with [lifetime].
 */
class SubscriptionManager<K, V>(
    lifetime: Lifetime,
    private val name: String,
    private val scope: CoroutineScope,
    private val bufferCapacity: Int = 1,
    private val flowBuilder: (key: K, subscriptionName: String, lifetime: Lifetime) -> Flow<V>,
) {
    private class Subscription<V>(val flow: SharedFlow<V>, val job: CompletableJob, val subscribers: StateFlow<Int>)

    private val subscriptions = HashMap<K, Subscription<V>>()
    private val lifetime = lifetime.createNested()

    init {
        lifetime.onTerminationIfAlive { resetAll("$name: lifetime terminated") }
    }

    /** The shared flow of [key], started on first use; with [withReplayCache] a new subscriber gets the last value. */
    fun getOrSubscribe(key: K, withReplayCache: Boolean = true): SharedFlow<V> = synchronized(subscriptions) {
        subscriptions.getOrPut(key) {
            val job = Job(scope.coroutineContext.job)
            // the sharing asks for its commands at once, handing over its count of subscribers
            var subscribers: StateFlow<Int> = MutableStateFlow(0)
            val started = SharingStarted { count -> SharingStarted.WhileSubscribed().command(count).also { subscribers = count } }
            val flow = flowBuilder(key, name, lifetime.lifetime)
                .buffer(bufferCapacity)
                .shareIn(scope + job, started, replay = if (withReplayCache) 1 else 0)
            Subscription(flow, job, subscribers)
        }.flow
    }

    /**
     * Drops the shared flow of [key], so that the next subscription builds a new one; its subscribers are cut
     * off when [force] is set or when there are none, otherwise they keep it until they leave, and then it ends.
     */
    fun resetSubscription(key: K, reason: String, force: Boolean = false) {
        val subscription = synchronized(subscriptions) { subscriptions.remove(key) } ?: return
        logger.debug { "$name: reset subscription $key: $reason" }
        if (force) subscription.job.cancel(reason)
        else scope.launch(subscription.job) {
            subscription.subscribers.first { it == 0 }
            subscription.job.cancel(reason)
        }
    }

    private fun resetAll(reason: String) {
        val all = synchronized(subscriptions) { subscriptions.values.toList().also { subscriptions.clear() } }
        all.forEach { it.job.cancel(reason) }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
