/*
 * Keeps the latest processing state for each declared node behind a coroutine mutex, so concurrent
 * coroutines can report progress, errors or success while readers get consistent results. Each
 * write replaces whatever state that node had before, and no order of calls is enforced, so a
 * later progress call can overwrite an earlier success or error.
 */
package ai.garrovio.backend.dataflow.processing.runtime

import ai.garrovio.backend.dataflow.processing.runtime.states.TableState
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateError
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateProgress
import ai.garrovio.backend.dataflow.processing.runtime.states.TableStateSuccess
import ai.garrovio.types.identifiers.DeclaredNodeReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NodeTableStateManager(
    private val nodeTableStates: MutableMap<DeclaredNodeReference, TableState> = mutableMapOf(),
) {
    private val lock = Mutex()

    suspend fun progress(
        declaredNodeReference: DeclaredNodeReference,
        processingDescription: String? = null,
    ) {
        // A description of "load" yields "Processing... load", and null yields just
        // "Processing...".
        val processingMessage = if (processingDescription != null) {
            "Processing... $processingDescription"
        } else {
            "Processing..."
        }

        lock.withLock {
            nodeTableStates[declaredNodeReference] = TableStateProgress(declaredNodeReference, processingMessage)
        }
    }

    suspend fun error(declaredNodeReference: DeclaredNodeReference, message: String) {
        lock.withLock {
            nodeTableStates[declaredNodeReference] = TableStateError(declaredNodeReference, message)
        }
    }

    suspend fun success(declaredNodeReference: DeclaredNodeReference) {
        lock.withLock {
            nodeTableStates[declaredNodeReference] = TableStateSuccess(declaredNodeReference)
        }
    }

    suspend fun readAllStates(): Map<DeclaredNodeReference, TableState> {
        // toMap copies the entries while the lock is held, so the returned snapshot does not
        // change with later writes.
        return lock.withLock { nodeTableStates.toMap() }
    }

    suspend fun readState(declaredNodeReference: DeclaredNodeReference): TableState? {
        // Returns null for a node that has never been reported.
        return lock.withLock { nodeTableStates[declaredNodeReference] }
    }
}
