/*
 * Holds a timing message and builds "Fetch external sample data took" followed by the duration
 * only when invoked.
 */
package ai.garrovio.backend.db.common.sqlBuilder.sampling

import kotlin.time.Duration

class SamplingUtilsClosure2(private val duration: Duration) : () -> Any {
    override fun invoke() = "Fetch external sample data took: $duration"
}
