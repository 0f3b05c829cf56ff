package ai.garrovio.tools.logging

import io.sentry.IScopes
import io.sentry.ISentryLifecycleToken
import io.sentry.Sentry
import io.sentry.SentryOptions
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

object SentryReporter {
    fun initializeSentry(configure: (SentryOptions) -> Unit) = Sentry.init(configure)

    /** Carries a fork of the current Sentry scopes into coroutines, whatever thread they resume on. */
    fun coroutineContextElement(): CoroutineContext.Element =
        SentryScopesElement(Sentry.getCurrentScopes().forkedCurrentScope("coroutine"))

    private class SentryScopesElement(private val scopes: IScopes) : ThreadContextElement<ISentryLifecycleToken> {
        companion object Key : CoroutineContext.Key<SentryScopesElement>

        override val key: CoroutineContext.Key<SentryScopesElement> get() = Key

        override fun updateThreadContext(context: CoroutineContext): ISentryLifecycleToken = Sentry.setCurrentScopes(scopes)

        override fun restoreThreadContext(context: CoroutineContext, oldState: ISentryLifecycleToken) = oldState.close()
    }
}
