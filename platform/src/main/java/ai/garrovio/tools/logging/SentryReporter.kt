package ai.garrovio.tools.logging

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.sentry.IScopes
import io.sentry.ISpan
import io.sentry.ISentryLifecycleToken
import io.sentry.Sentry
import io.sentry.SentryOptions
import io.sentry.SpanStatus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.withContext

object SentryReporter {
    val logger: KLogger = KotlinLogging.logger {}

    /** The span the current thread works in, the parent of the spans it starts. */
    val currentSpan: ThreadLocal<ISpan?> = ThreadLocal()

    fun initializeSentry(configure: (SentryOptions) -> Unit) = Sentry.init(configure)

    /** Runs [block] in a new transaction [name] of [operation]; a failure is reported to Sentry and thrown again. */
    suspend fun <T> transaction(name: String, operation: String, block: suspend () -> T): T {
        val transaction = Sentry.startTransaction(name, operation)
        try {
            // currentSpan holds the transaction on every thread the block resumes on and is
            // restored afterwards; OK is set only when the block returns.
            return withContext(currentSpan.asContextElement(transaction)) { block() }.also { transaction.status = SpanStatus.OK }
        } catch (e: Exception) {
            transaction.throwable = e
            transaction.status = SpanStatus.INTERNAL_ERROR
            throw e
        } finally {
            // Finished on every path, thrown or not.
            transaction.finish()
        }
    }

    /** Carries a fork of the current Sentry scopes into coroutines, whatever thread they resume on. */
    fun coroutineContextElement(): CoroutineContext.Element =
        SentryScopesElement(Sentry.getCurrentScopes().forkedCurrentScope("coroutine"))

    private class SentryScopesElement(private val scopes: IScopes) : ThreadContextElement<ISentryLifecycleToken> {
        companion object Key : CoroutineContext.Key<SentryScopesElement>

        override val key: CoroutineContext.Key<SentryScopesElement> get() = Key

        // Makes the forked scopes current on the thread the coroutine resumes on; closing the
        // token brings back the scopes the thread had.
        override fun updateThreadContext(context: CoroutineContext): ISentryLifecycleToken = Sentry.setCurrentScopes(scopes)

        override fun restoreThreadContext(context: CoroutineContext, oldState: ISentryLifecycleToken) = oldState.close()
    }
}
