/*
 * Holds a duration and builds its timing message only when invoked.
 */
package ai.garrovio.backend.repositories.reports

import kotlin.time.Duration

class ReportsRepositoryFSClosure2(private val duration: Duration) : () -> Any {
    override fun invoke(): Any = "Loading Graph Memory Meta took: ${duration}"
}
