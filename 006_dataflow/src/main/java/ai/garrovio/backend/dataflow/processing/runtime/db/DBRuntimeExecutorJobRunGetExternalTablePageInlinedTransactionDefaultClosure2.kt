/*
 * Lazily builds the abort log message once retries run out; a stored repetitions of 2 reads
 * "failed 3 times".
 */
package ai.garrovio.backend.dataflow.processing.runtime.db

import java.util.concurrent.atomic.AtomicReference

class DBRuntimeExecutorJobRunGetExternalTablePageInlinedTransactionDefaultClosure2(
	private val name: String,
	private val repetitions: AtomicReference<Int?>,
) : () -> Any {
	override fun invoke(): Any =
		"SQLTransaction($name) failed ${repetitions.get()!! + 1} times without success, abort"
}
