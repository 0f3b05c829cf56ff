package ai.garrovio.tools.lifetime

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * A span of time that ends once. Actions registered on it run, newest first, when it ends;
 * lifetimes nested in it end with it.
 */
open class Lifetime internal constructor() {
    private val terminationActions = ArrayList<() -> Unit>()

    /**
     * Volatile so isAlive and executeIfAlive, read without the lock, see an ending at once.
     */
    @Volatile
    internal var terminated = false
        private set

    /** Registers [action] to run at termination; returns false, without registering, if already terminated. */
    fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(terminationActions) {
        // Checked under the lock the ending takes, so an action is either refused or sure to run.
        if (terminated) false else terminationActions.add(action)
    }

    fun createNested(): LifetimeDefinition {
        val nested = LifetimeDefinition()
        val parentAction: () -> Unit = { nested.terminate("Parent lifetime terminated") }
        if (!onTerminationIfAlive(parentAction)) {
            nested.terminate("Parent lifetime is not alive")
        } else {
            // A nested lifetime that ends first takes its action off the parent, so the parent
            // keeps none for ended children.
            nested.onTerminationIfAlive { synchronized(terminationActions) { terminationActions.remove(parentAction) } }
        }
        return nested
    }

    /** Runs [action] only while this lifetime is alive; returns null otherwise. */
    suspend fun <T> executeIfAlive(name: String, action: suspend () -> T): T? {
        // Checked only before starting; an ending while action runs does not stop it.
        if (terminated) {
            logger.debug { "$name is skipped: lifetime is terminated" }
            return null
        }
        return action()
    }

    internal fun terminateLifetime(reason: String) {
        val actions = synchronized(terminationActions) {
            if (terminated) return
            terminated = true
            // Actions run outside the lock, newest first; one that throws is logged and the rest
            // still run.
            terminationActions.reversed().also { terminationActions.clear() }
        }
        logger.debug { "Lifetime terminated: $reason" }
        for (action in actions) {
            try {
                action()
            } catch (e: Exception) {
                logger.warn(e) { "Termination action failed ($reason)" }
            }
        }
    }
}

/** The owner's handle of a [Lifetime], itself the lifetime: the only one that can end it. */
class LifetimeDefinition : Lifetime() {
    val lifetime: Lifetime get() = this

    fun terminate(reason: String) = terminateLifetime(reason)
}

/** The lifetime that never ends: the root of the app's lifetimes. */
val eternalLifetime: Lifetime = Lifetime()

val Lifetime.isAlive: Boolean get() = !terminated

val Lifetime.isNotAlive: Boolean get() = terminated

/** Registers [action] to run when this lifetime ends; runs it at once if it has ended already. */
fun Lifetime.onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
}
