package ai.garrovio.types.graph.run.api

import ai.garrovio.types.api.flows.BatchTaskProgressState
import ai.garrovio.types.identifiers.EnrichmentProviderId
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.JobRunId
import kotlinx.serialization.Serializable

/** The steps of a job run, and how it ended. */
@Serializable
enum class JobRunState(val isFinished: Boolean) {
    Starting(false),
    Importing(false),
    GeneratingSQL(false),
    Running(false),
    ExecuteExternalCalls(false),
    RunningExternal(false),
    Exporting(false),
    FinishedOk(true),
    FinishedOkWithWarnings(true),
    FinishedError(true),
    Cancelled(true),
    NotFound(true);

    fun isInProgress(): Boolean = !isFinished
}

/** Whether the job run ended. */
fun JobRunState.isFinished(): Boolean = isFinished

/** A step of a job run's plan, as the front end lists it: its name and the states it starts with. */
@Serializable
data class JobRunPlanInfo(
    val nodeName: String,
    val entryStates: Set<JobRunState>,
    val enrichmentProviderId: EnrichmentProviderId? = null,
)

/** Where a job run stands, with the progress of its external calls when it makes some. */
@Serializable
data class JobRunProgressStateInfo(
    val jobRunState: JobRunState,
    val batchTaskProgressState: BatchTaskProgressState? = null,
    val nodeName: String? = null,
    val enrichmentProviderId: EnrichmentProviderId? = null,
) {
    val isInProgress: Boolean get() = jobRunState.isInProgress()
}

/** Asks to start a job run of [flowId]; its tables are deleted once it ends when [deleteOnCompletion]. */
@Serializable
data class StartJobRunDTO(
    val flowId: FlowId,
    val deleteOnCompletion: Boolean = false,
)

/** Asks to stop the job run [jobRunId]. */
@Serializable
data class StopJobRunDTO(val jobRunId: JobRunId)
