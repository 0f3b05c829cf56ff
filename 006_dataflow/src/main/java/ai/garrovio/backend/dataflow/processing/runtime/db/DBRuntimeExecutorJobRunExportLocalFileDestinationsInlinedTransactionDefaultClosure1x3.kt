/*
 * Exports each local file destination node inside one shared transaction, as a suspending block.
 * For each node it reads the node's current table state and passes the node, that state and the
 * transaction to the exporter. It records any failure in the shared allOk flag. Per-node
 * exceptions are caught, so one bad node does not stop the loop, and the commit and completion log
 * follow the last node.
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import ai.garrovio.backend.dataflow.processing.runtime.NodeTableStateManager
import ai.garrovio.backend.dataflow.processing.runtime.RuntimeExporter
import ai.garrovio.backend.dataflow.processing.runtime.states.TableState
import ai.garrovio.backend.db.common.sqlBuilder.connection.Transaction
import ai.garrovio.backend.db.common.sqlBuilder.connection.logger
import ai.garrovio.graph.declared.nodes.provider.DeclaredLocalFileDestinationNode

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

/**
 * Exports every local file destination within the transaction, then commits it.
 */
class DBRuntimeExecutorJobRunExportLocalFileDestinationsInlinedTransactionDefaultClosure1x3(
	private val transaction: Transaction,
	private val name: String,
	private val localFileDestList: Collection<DeclaredLocalFileDestinationNode>,
	private val runtimeExporter: RuntimeExporter,
	private val nodeTableStateManager: NodeTableStateManager,
	private val allOk: AtomicReference<Boolean?>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		localFileDestList.forEach { fileDestinationNode ->
			val currentNodeFinishedCorrectly = try {
				val nodeReference = fileDestinationNode.nodeReference
				val state: TableState? = nodeTableStateManager.readState(nodeReference)
				runtimeExporter.exportNodeToLocalFile(fileDestinationNode, state, transaction)
			} catch (e: Exception) {
				DBRuntimeExecutor.logger.error(DBRuntimeExecutorJobRunExportLocalFileDestinationsCurrentNodeFinishedCorrectlyClosure2x1x1(e))

				// A thrown exception counts as a failed node, and the loop moves on to the next
				// one.
				false
			}

			// Only a true flag is turned to false; a null flag stays null, and later successes
			// never reset it to true.
			if (allOk.get() == true && !currentNodeFinishedCorrectly) {
				allOk.set(false)
			}
		}

		// Commits once, after every node, even when some nodes failed.
		transaction.commit()

		logger.debug { "SQLTransaction($name) finished" }
	}
}
