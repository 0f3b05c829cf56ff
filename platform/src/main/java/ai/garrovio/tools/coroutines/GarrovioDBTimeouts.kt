package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/** Time limits of database work. */
object GarrovioDBTimeouts {
    /** The longest a transaction on a database may run. */
    val EXTERNAL_DB_QUERY_TIMEOUT: Duration = 30.minutes
}
