package ai.garrovio.tools.lifetime

import org.kodein.di.bindings.Scope
import org.kodein.di.bindings.ScopeRegistry
import org.kodein.di.bindings.StandardScopeRegistry

/** The Kodein context of one item of a [LifetimeScope]: the key the item is known by. */
data class ScopeContext<K>(val id: K)

/**
 * A Kodein scope holding one registry and one lifetime per key, the lifetimes nested in [parent].
 * Closing a key ends its lifetime and drops what the scope held for it.
 */
class LifetimeScope<K>(private val parent: Lifetime) : Scope<ScopeContext<K>> {
    private val lock = Any()
    private val registries = HashMap<K, ScopeRegistry>()
    private val lifetimes = HashMap<K, LifetimeDefinition>()

    /** Runs [block] holding the scope's lock; [name] tells what it is done for. */
    fun <T> synchronized(@Suppress("UNUSED_PARAMETER") name: String, block: () -> T): T = kotlin.synchronized(lock, block)

    override fun getRegistry(context: ScopeContext<K>): ScopeRegistry =
        synchronized(lock) { registries.getOrPut(context.id) { StandardScopeRegistry() } }

    /** The lifetime of [id], made on first use. */
    fun getLifetimeDefinition(id: K): LifetimeDefinition =
        synchronized(lock) { lifetimes.getOrPut(id) { parent.createNested() } }

    /** Runs [action] when the lifetime of [id] ends (at once if it has ended). */
    fun addOnTermination(id: K, action: () -> Unit) {
        if (!getLifetimeDefinition(id).lifetime.onTerminationIfAlive(action)) action()
    }

    /** Ends the lifetime of [id] and clears its registry. */
    fun close(id: K) {
        val (definition, registry) = synchronized(lock) { lifetimes.remove(id) to registries.remove(id) }
        definition?.terminate("Scope item $id closed")
        registry?.clear()
    }

    fun closeAll() {
        val ids = synchronized(lock) { (lifetimes.keys + registries.keys).toList() }
        ids.forEach(::close)
    }
}
