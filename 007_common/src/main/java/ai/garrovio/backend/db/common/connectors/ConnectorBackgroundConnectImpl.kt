/*
 * Starts the database connection in the supplied coroutine scope during construction, so building
 * the connector does not wait for it. The job stores the result in dbInstance, and the db getter
 * blocks callers until that job has finished. The lock makes concurrent callers wait one at a
 * time. If the job failed, reading the lateinit dbInstance throws.
 */
package ai.garrovio.backend.db.common.connectors

import ai.garrovio.backend.db.common.ExpressionCompiler
import ai.garrovio.backend.db.common.sqlBuilder.connection.Database
import ai.garrovio.tools.coroutines.GarrovioDBTimeouts
import ai.garrovio.types.connectors.ConnectorMeta

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

open class ConnectorBackgroundConnectImpl(
    dbProvider: () -> Database,
    coroutineScope: CoroutineScope,
    override val connectorMeta: ConnectorMeta,
    override val expressionCompiler: ExpressionCompiler,
) : Connector {
    private companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    override val batchSQLExecution = true

    private lateinit var dbInstance: Database

    // Connects in the background; slow connections are logged as warnings
    private val dbProvidedJob =
        coroutineScope.launch {
            // The timed value wraps only the assignment, so the duration covers dbProvider's whole
            // call.
            val timed = measureTimedValue { dbInstance = dbProvider() }
            val duration = timed.duration
            if (duration > 100.milliseconds) {
                logger.warn { "Connect to ${connectorMeta.display()} connectors took: $duration" }
            }
        }

    private val lock = Any()

    // Waits for the background connection job to finish, bounded by the external query timeout
    override val db: Database
        get() {
            val timeout = GarrovioDBTimeouts.EXTERNAL_DB_QUERY_TIMEOUT
            // The check before the lock skips synchronization entirely once the job is done; the
            // second check inside the lock lets callers that queued behind a finished wait return
            // at once.
            if (dbProvidedJob.isActive)
                synchronized(lock) {
                    if (dbProvidedJob.isActive) {
                        // runBlocking blocks the caller's thread, and when the timeout elapses
                        // withTimeout throws a timeout cancellation exception to the caller.
                        runBlocking { withTimeout(timeout) { dbProvidedJob.join() } }
                    }
                }
            return dbInstance
        }
}
