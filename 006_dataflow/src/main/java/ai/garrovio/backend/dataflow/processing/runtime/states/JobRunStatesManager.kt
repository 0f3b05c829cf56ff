/*
 * Tracks the state of a single job run. It keeps the current state in memory, hands each change to
 * a background retried call and broadcasts state and progress to subscribers through a replaying
 * shared flow. The initial state is obtained by a blocking call during construction.
 * startJobRunState records the start time and launches a periodic repository ping. Every later
 * transition goes through setJobRunState, which drops updates after a finished state and stops the
 * pings once a finished state is reached. If the lifetime terminates while the run is in progress,
 * a blocking termination closure runs and the pings are cancelled.
 */
package ai.garrovio.backend.dataflow.processing.runtime.states

import ai.garrovio.backend.common.dateTimeParser.Time
import ai.garrovio.backend.repositories.jobrun.runtime.JobRunsRepository
import ai.garrovio.graph.declared.CompiledGraph
import ai.garrovio.graph.declared.nodes.DeclaredExternalCallsNode
import ai.garrovio.graph.nodes.EnrichmentNode
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.coroutines.GarrovioJobRunTimeouts
import ai.garrovio.tools.coroutines.buildAppDefaultCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.isAlive
import ai.garrovio.tools.multithread.SubscriptionManagerConfig
import ai.garrovio.tools.tools.retryOnExceptionWithSuspend
import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunProgressStateInfo
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.graph.run.api.isFinished
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.JobRunId

import io.github.oshai.kotlinlogging.KotlinLogging

import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.transformWhile

class JobRunStatesManager(
    private val lifetime: Lifetime,
    internal val jobRunId: JobRunId,
    internal val jobRunsRepository: JobRunsRepository,
) {
    private companion object {
        private val logger = KotlinLogging.logger {}

        /**
         * Formats the start and finish timestamps written to the run log.
         */
        private val dateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss:SSS")
    }

    /**
     * Pings and state sends use separate scopes, so cancelling pings on finish or termination does
     * not cancel state sends that are still retrying.
     */
    private val jobRunPingCoroutineScope = buildAppDefaultCoroutineScope(
        name = "JobRunInstancePing",
        logger = logger,
        lifetime = lifetime,
        dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK,
    )
    private val jobRunStateSendScope = buildAppDefaultCoroutineScope(
        name = "JobRunStateSendScope",
        logger = logger,
        lifetime = lifetime,
        dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK,
    )

    /**
     * Stays null until startJobRunState runs; until then jobElapsedTime reports "unknown".
     */
    private var startMark: TimeMark? = null
    /**
     * With replay = 1 a new subscriber immediately receives the latest update. DROP_OLDEST means
     * emit never suspends, so a slow collector can miss intermediate updates but always ends on
     * the newest.
     */
    private val jobRunStateFlow = MutableSharedFlow<JobRunProgressStateInfo>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Assigned once in init from the blocking closure, then replaced only by setJobRunState.
     */
    private var currentJobRunState: JobRunState

    val currentState: JobRunState
        get() = currentJobRunState

    init {
        val timeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
        // Blocks the constructing thread until the closure returns the starting state; the default
        // subscription timeout is passed to it in milliseconds.
        currentJobRunState = runBlocking(block = JobRunStatesManagerClosure2(timeout.inWholeMilliseconds, this@JobRunStatesManager))

        // The handler does work only if the run is still in progress at termination; finished runs
        // are left untouched.
        lifetime.onTerminationIfAlive {
            if (currentJobRunState.isInProgress()) {
                val terminationTimeout = SubscriptionManagerConfig.defaultSubscriptionTimeout
                runBlocking(block = JobRunStatesManagerClosure(terminationTimeout.inWholeMilliseconds, this@JobRunStatesManager))
                jobRunPingCoroutineScope.cancel(CancellationException("Job has been cancelled"))

                logger.warn { "JobRun (jobRunId=$jobRunId) is cancelled" }
            }
        }
    }

    /**
     * A non-final state is logged as an error but still applied. Failures from setJobRunState are
     * logged and swallowed, so finishing a run never throws to the caller.
     */
    suspend fun setFinalJobRunState(newState: JobRunState) {
        if (!newState.isFinished) {
            logger.error { "Not final state set: $newState" }
        }

        try {
            setJobRunState(newState)
        } catch (e: Exception) {
            logger.error { "${jobRunId.display()}: Failed to set $newState" }
        }
    }

    /**
     * Produces the ordered progress plan: two fixed entries, then one entry per external-calls
     * node in compiled order, then export. For example, a graph with two such nodes yields five
     * entries. Only EnrichmentNode declarations carry a provider id.
     */
    fun buildRunPlan(
        compiledGraph: CompiledGraph,
    ): List<JobRunPlanInfo> {
        val externalCallsPlan = compiledGraph.orderedNodes
            .filterIsInstance<DeclaredExternalCallsNode>()
            .map { declaredNodeExternalCalls ->
                val declaration = declaredNodeExternalCalls.declaration
                val enrichmentProviderId = if (declaration is EnrichmentNode) {
                    declaration.enrichmentProvider.id
                } else {
                    null
                }
                JobRunPlanInfo(
                    nodeName = declaration.name,
                    entryStates = setOf(JobRunState.ExecuteExternalCalls),
                    enrichmentProviderId = enrichmentProviderId,
                )
            }

        return buildList {
            add(JobRunPlanInfo("Initializing flow", setOf(JobRunState.Starting)))
            add(JobRunPlanInfo("Import data", setOf(JobRunState.Importing)))
            addAll(externalCallsPlan)
            add(JobRunPlanInfo("Exporting data", setOf(JobRunState.Exporting)))
        }
    }

    /**
     * The order of steps matters: the guard runs first, then the background retried send is
     * started, then the field update, finish logging, ping cancel and emit. That last block runs
     * under NonCancellable, so a cancelled caller cannot leave the field changed without an
     * emitted update.
     */
    suspend fun setJobRunState(newState: JobRunState) {
        if (checkIfContextIsNotAlive(newState)) {
            return
        }

        logger.info { "${jobRunId.display()}: new state is $newState" }
        jobRunStateSendScope.launch {
            retryOnExceptionWithSuspend(
                3,
                JobRunStatesManagerSetJobRunStateClosure3x1(this@JobRunStatesManager, newState),
            )
        }
        withContext(NonCancellable) {
            currentJobRunState = newState
            if (currentJobRunState.isFinished) {
                val finishTime = Time.utcNow().format(dateTimeFormatter)
                val elapsedTime = jobElapsedTime()
                jobRunsRepository.appendJobRunLog(jobRunId, "Finished at $finishTime, time: $elapsedTime")
                jobRunPingCoroutineScope.cancel(CancellationException("${jobRunId.display()} has been finished"))
            }
            emitCurrentJobRunState()
        }
    }

    /**
     * Does not change the state; it re-emits the current state with batch progress. It is dropped
     * once the run is finished. Each call appends a log line such as "Processed 50 of 200 rows".
     */
    suspend fun setJobRunExternalStateProgress(
        progressState: BatchTaskProgressState,
        nodeName: String? = null,
        enrichmentProviderId: EnrichmentProviderId? = null,
        doLog: Boolean = false,
    ) {
        // The current state is passed rather than Cancelled, so after lifetime termination
        // progress is always rejected.
        if (checkIfContextIsNotAlive(this.currentJobRunState)) {
            return
        }

        if (doLog) {
            logger.info { "${jobRunId.display()}: new external call state progress: $progressState" }
        } else {
            logger.debug { "${jobRunId.display()}: new external call state progress: $progressState" }
        }

        jobRunsRepository.appendJobRunLog(jobRunId, "Processed ${progressState.processed} of ${progressState.total} rows")
        withContext(NonCancellable) {
            emitCurrentJobRunState(progressState, nodeName, enrichmentProviderId)
        }
    }

    private fun markStartTime() {
        this.startMark = TimeSource.Monotonic.markNow()
    }

    private fun jobElapsedTime(): String = this.startMark?.elapsedNow()?.toString() ?: "unknown"

    private fun checkIfContextIsNotAlive(newState: JobRunState): Boolean {
        // && binds tighter than ||. An update is rejected when the lifetime is dead and the state
        // is not Cancelled, or when the current state is already finished. So Cancelled is still
        // accepted after termination, but only if no finished state was set before.
        if (!lifetime.isAlive && newState != JobRunState.Cancelled || currentJobRunState.isFinished) {
            logger.warn {"Received $newState new state after termination ${jobRunId.display()}"}
            return true
        }
        return false
    }

    /**
     * Pairs the current state with optional progress details. Because of DROP_OLDEST this returns
     * without waiting for subscribers.
     */
    suspend fun emitCurrentJobRunState(
        batchTaskProgressState: BatchTaskProgressState? = null,
        nodeName: String? = null,
        enrichmentProviderId: EnrichmentProviderId? = null,
    ) {
        jobRunStateFlow.emit(
            JobRunProgressStateInfo(
                jobRunState = currentJobRunState,
                batchTaskProgressState = batchTaskProgressState,
                nodeName = nodeName,
                enrichmentProviderId = enrichmentProviderId,
            )
        )
    }

    fun subscribeStateChange(): Flow<JobRunProgressStateInfo> {
        return jobRunStateFlow.transformWhile(JobRunStatesManagerSubscribeStateChangeClosure())
    }

    /**
     * The message is logged before the state changes, so the error text is recorded even if the
     * state update is later rejected.
     */
    suspend fun finishJobRunStateWithError(t: Throwable? = null, message: String) {
        jobRunsRepository.appendJobRunLog(jobRunId, message, t)
        setFinalJobRunState(JobRunState.FinishedError)
    }

    suspend fun finishJobRunWithWarning(t: Throwable? = null, message: String)  {
        jobRunsRepository.appendJobRunLog(jobRunId, message, t)
        setFinalJobRunState(JobRunState.FinishedOkWithWarnings)
    }

    /**
     * Must be called once to start timing and pinging. The loop pings every JOB_RUN_PING until the
     * ping scope is cancelled by a finished state or by termination.
     */
    suspend fun startJobRunState() {
        markStartTime()
        val startTime = Time.utcNow().format(dateTimeFormatter)
        jobRunsRepository.appendJobRunLog(jobRunId, "Started at $startTime")

        setJobRunState(JobRunState.Starting)
        this@JobRunStatesManager.jobRunPingCoroutineScope.launch {
            try {
                while (true) {
                    jobRunsRepository.ping(jobRunId)
                    delay(GarrovioJobRunTimeouts.JOB_RUN_PING)
                }
            } catch (_: CancellationException) {
                // ping loop stopped on cancellation
            } catch (e: Exception) {
                // Any non-cancellation failure of the ping ends the whole run as FinishedError;
                // that transition itself cancels the ping scope.
                val message = "Error while job execution ping: ${e.message}"
                finishJobRunStateWithError(e, message)
            }
        }
    }

    /**
     * Moves the run to RunningExternal first, then stores the SQL commands only when the list is
     * non-empty.
     */
    suspend fun runningExternalJobRunState(sqlCommands: List<String> = emptyList()) {
        setJobRunState(JobRunState.RunningExternal)
        if (sqlCommands.isEmpty()) {
            return
        } else {
            jobRunsRepository.appendJobRunSqlList(jobRunId, sqlCommands)
        }
    }
}
