/*
 * Wraps a DesignRunUpdateManager as a function over GraphAndMemoryChangeSet, usable wherever a
 * commit-result callback is expected.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.backend.dataflow.processing.design.update.DesignRunUpdateManager
import ai.garrovio.graph.GraphAndMemoryChangeSet

/**
 * Adapter that bridges DesignRunUpdateManager to the commit result callback.
 */
internal class DesignRunInstanceClosure6(private val updateManager: DesignRunUpdateManager) :
    (GraphAndMemoryChangeSet) -> Unit {
    /**
     * Each change set is forwarded as is, without filtering or buffering.
     */
    override fun invoke(changeSet: GraphAndMemoryChangeSet) = updateManager.updateGraphWithCommitResult(changeSet)
}
