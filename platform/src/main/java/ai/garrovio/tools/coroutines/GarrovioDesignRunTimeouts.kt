package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Time limits of design runs. */
object GarrovioDesignRunTimeouts {
    /** How long the changes of a flow wait for the next ones before its graph is compiled again. */
    val DESIGN_RUN_DEBOUNCE: Duration = 300.milliseconds

    /** The longest the nodes of one recalculation may take. */
    val DESIGN_SCOPE_RUN_TIMEOUT: Duration = 10.minutes

    /** The limit of a recalculation of the whole graph: none. */
    val DESIGN_SCOPE_RUN_NO_TIMEOUT: Duration = Duration.INFINITE

    /** The pause between two checks for the table of a node being computed. */
    val DESIGN_WAIT_SCHEMA_DELAY: Duration = 1.seconds

    /** The longest a node waits for the tables of the nodes it reads. */
    val WAIT_SCHEMA_TIMEOUT: Duration = 5.minutes

    /** The longest a request waits for the nodes being computed. */
    val WAIT_PROCESSING_TIMEOUT: Duration = 5.minutes
}
