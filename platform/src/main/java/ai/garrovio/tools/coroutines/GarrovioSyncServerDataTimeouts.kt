package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Time limits of the requests for data kept by the sync server (or the local repositories standing in for it). */
object GarrovioSyncServerDataTimeouts {
    /** The longest a request for a flow, a job run or their settings may wait. */
    val SYNC_SERVER_CONNECTION_TIMEOUT: Duration = 30.seconds

    /** The longest a transfer of data (a file, a table) may take. */
    val SYNC_DATA_FETCH_TIMEOUT: Duration = 10.minutes
}
