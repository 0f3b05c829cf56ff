package ai.garrovio.backend.dimodules

import ai.garrovio.backend.db.postgresql.embedded.runPostgresAndGetPort

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/** Starts the embedded Postgres and returns its port, giving up after [timeout]. */
class EnvModuleClosure(private val timeout: Duration) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return withTimeout(timeout) { runPostgresAndGetPort() }
    }
}
