/*
 * Keeps one Kodein DI container per FlowId, bound to that flow's entry in a LifetimeScope under
 * the root lifetime, and serves the flow's DesignRunInstance, state controller and external call
 * executor from it. A lookup reuses a stored container only while its Lifetime is alive. Otherwise
 * it first checks, within a timeout, that the flow's last version can be loaded, then creates the
 * container under the scope lock. Closing removes the map entry and closes the flow's scope. Root
 * termination clears the map and closes every scope.
 */
package ai.garrovio.backend.dataflow.processing.design.core

import ai.garrovio.backend.dataflow.processing.design.di.createDesignRunScopedDI
import ai.garrovio.backend.dataflow.processing.design.external.DesignRunExternalCallExecutor
import ai.garrovio.backend.repositories.flow.FlowsRepository
import ai.garrovio.tools.coroutines.GarrovioSyncServerDataTimeouts
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeScope
import ai.garrovio.tools.lifetime.ScopeContext
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.types.identifiers.FlowId

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.kodein.di.DI
import org.kodein.di.instance
import org.kodein.di.on

/**
 * - DesignRunProvider: manages creation, retrieval, and disposal of DesignRunContainer instances.
 */
class DesignRunProvider(
    di: DI,
    rootLifetime: Lifetime,
    internal val flowsRepository: FlowsRepository,
) {
    private val designRunScope = LifetimeScope<FlowId>(rootLifetime)
    /**
     * Every read and write of this map goes through designRunScope.synchronized. An entry can stay
     * here after its lifetime has ended, so getExistingDI checks liveness before returning it.
     */
    private val designRuns: MutableMap<FlowId, DI> = mutableMapOf()

    private val designTimeDI: DI = createDesignRunScopedDI(di, designRunScope, logger)

    init {
        // The map is cleared under the lock first, and the per-flow scopes are closed afterwards.
        rootLifetime.onTerminationIfAlive {
            logger.info { "Root DesignRunProvided is terminated" }
            designRunScope.synchronized("Clear all DesignRuns") {
                designRuns.clear()
            }
            designRunScope.closeAll()
        }
    }

    private fun getContainer(flowId: FlowId): DI {
        val flow = designRunScope.synchronized("Get Existing DesignRunContainer(${flowId.display()})") {
            getExistingDI(flowId)
        }
        if (flow != null) {
            return flow
        }

        logger.info { "Instantiate new DesignRunContainer(${flowId.display()})" }

        try {
            // runBlocking blocks the caller until the repository answers or withTimeout throws.
            // Any failure, including the timeout, is rethrown as IllegalStateException, so no
            // container is created for a flow that cannot be loaded.
            val flowVersion = runBlocking {
                withTimeout(GarrovioSyncServerDataTimeouts.SYNC_SERVER_CONNECTION_TIMEOUT) {
                    flowsRepository.getLastVersion(flowId, false)
                }
            }
        } catch (ex: Exception) {
            logger.error { "No flow ${flowId.display()} exists, error: ${ex.message}" }
            throw IllegalStateException("No flow ${flowId.display()} exists, error: ${ex.message}")
        }
        logger.info { "Last flow version of ${flowId.display()} was loaded" }

        // This is the second half of a double check. Another caller may have created the container
        // between the first lookup and this lock.
        val container = designRunScope.synchronized("Create DesignRunContainer(${flowId.display()})") {
            // Lock many instances creations and creation again after last re-check
            val lastAliveJob = getExistingDI(flowId)
            if (lastAliveJob != null) {
                logger.debug { "DesignRunContainer(${flowId.display()}) created by another request, just return existing" }
                return@synchronized lastAliveJob
            }

            // Scoped bindings resolved from this DI are tied to ScopeContext(flowId) in
            // designRunScope. The assignment also replaces a stale entry whose lifetime has died.
            designRuns[flowId] = designTimeDI.on(ScopeContext(flowId))
            val newInstance = designRuns.get(flowId)
                ?: throw java.lang.IllegalArgumentException("DesignRunContainer(${flowId.display()}) was not created")
            logger.info { "DesignRunContainer(${flowId.display()}) was created" }
            newInstance
        }
        return container
    }


    private fun getExistingDI(flowId: FlowId): DI? {
        val jobContainer = designRunScope.synchronized("GetExistingDI(${flowId.display()})") {
            designRuns[flowId]
        }
        if (jobContainer == null) {
            logger.debug { "Actually Lifetime of DesignRunContainer(${flowId.display()}) is not alive, can't return current DI" }
            return null
        }
        // The Lifetime is resolved from the flow's own container. When it is dead, the method
        // returns null, so getContainer builds a replacement.
        val lifetime: Lifetime by jobContainer.instance()
        if (!lifetime.isAlive) {
            return null
        }

        logger.debug { "Lifetime of DesignRunContainer(${flowId.display()}) is alive, return current DI" }
        return jobContainer
    }

    fun getDesignRun(flowId: FlowId): DesignRunInstance {
        val jobContainer = getContainer(flowId)
        val jobInstance: DesignRunInstance by jobContainer.instance()
        return jobInstance
    }

    fun getStateController(flowId: FlowId): DesignRunStateController {
        return getDesignRun(flowId).stateController
    }

    /**
     * Only the key's presence is checked. If the stored container's lifetime is dead, getDesignRun
     * goes through getContainer and creates a new one rather than returning null.
     */
    fun getDesignRunIfExists(flowId: FlowId): DesignRunInstance? {
        val hasContainer = designRunScope.synchronized("getDesignRunIfExists(${flowId.display()})") {
            designRuns.containsKey(flowId)
        }
        if (!hasContainer) {
            return null
        } else {
            return getDesignRun(flowId)
        }
    }

    fun getDesignRunCallExecutor(flowId: FlowId): DesignRunExternalCallExecutor {
        val jobContainer = getContainer(flowId)
        val callExecutor: DesignRunExternalCallExecutor by jobContainer.instance()
        return callExecutor
    }

    /**
     * designRunScope.close(flowId) runs even when no entry was in the map. markToDelete is applied
     * only to an instance whose entry was removed here.
     */
    fun closeDesignRunContainer(flowId: FlowId, markToDelete: Boolean = false) {
        logger.info { "Initiate close of DesignRunContainer(${flowId.display()})" }
        val jobContainer = designRunScope.synchronized("closeDesignRunContainer(${flowId.display()})") {
            designRuns.remove(flowId)
        }
        if (jobContainer == null) {
            logger.warn { "DesignRunContainer(${flowId.display()}) is already disposed" }
        } else {
            if (markToDelete) {
                logger.info { "Mark opened DesignRunInstance(${flowId.display()}) to delete" }
                val instance: DesignRunInstance by jobContainer.instance()
                instance.markToDelete()
            }
        }
        designRunScope.close(flowId)
        logger.info { "DesignRunContainer(${flowId.display()}) has been finished & disposed" }
    }

    /**
     * disposeTask is registered on the scope entry for flowId and runs when that entry terminates.
     */
    fun onTerminateDesignRunInstance(flowId: FlowId, disposeTask: () -> Unit) {
        designRunScope.addOnTermination(flowId, disposeTask)
    }

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }
}
