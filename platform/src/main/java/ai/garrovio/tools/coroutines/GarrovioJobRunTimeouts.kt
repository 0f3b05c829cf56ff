package ai.garrovio.tools.coroutines

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/** Time limits of job runs. */
object GarrovioJobRunTimeouts {
    /** How often a running job tells that it is alive. */
    val JOB_RUN_PING: Duration = 10.seconds

    /** A job run that has not told it is alive for this long is finished as failed. */
    val JOB_RUN_PING_TIMEOUT: Duration = 1.minutes

    /** The longest a job run may take. */
    val JOB_RUN_TIMEOUT: Duration = 24.hours

    /** The longest a job run waits for one of its sources. */
    val JOB_RUN_WAIT_SOURCE_TIMEOUT: Duration = 30.minutes
}
