/*
 * Builds, on each call, a message giving a table's description and a duration.
 */
package ai.garrovio.backend.dataflow.processing.design.db

import kotlin.time.Duration

class DBDesignExecutorClosure(private val duration: Duration, private val nodeDescription: String) :
    () -> Any {
    override fun invoke(): Any = "Fetch Table ${nodeDescription}: $duration"
}
