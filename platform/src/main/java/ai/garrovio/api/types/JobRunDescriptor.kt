package ai.garrovio.api.types

import ai.garrovio.graph.api.run.DestinationNodeResult
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.run.api.JobRunPlanInfo
import ai.garrovio.types.graph.run.api.JobRunState
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import ai.garrovio.types.identifiers.NodeId
import kotlinx.serialization.Serializable

/** Who started a job run. */
@Serializable
enum class JobRunCreator { MANUAL }

/** The data an API call hands to a job run: a value for each editable source node, by the node's name. */
@Serializable
data class ExternalJobRunAPIPayload(
    val payloadToProcess: Map<String, String>,
)

/** A job run as the front end lists it. Dates are in the text form of `tools.serializer.format`. */
@Serializable
data class JobRunDescriptor(
    val id: JobRunId,
    val name: String,
    val flowId: FlowId,
    val flowName: String,
    val flowVersionId: FlowVersionId,
    val flowJobId: FlowJobId,
    val state: JobRunState,
    val hasSqlList: Boolean,
    val createdAt: String,
    /** When the run finished; null while it runs. */
    val resultDate: String?,
    val creator: JobRunCreator,
    val dataDestinations: Array<DestinationNodeResult>,
    val permissions: Permissions? = null,
    val apiPayload: ExternalJobRunAPIPayload? = null,
    /** The steps of the run, while it runs. */
    val runPlan: List<JobRunPlanInfo> = emptyList(),
) {
    override fun equals(other: Any?): Boolean =
        other is JobRunDescriptor && id == other.id && name == other.name && flowId == other.flowId &&
            flowName == other.flowName && flowVersionId == other.flowVersionId && flowJobId == other.flowJobId &&
            state == other.state && hasSqlList == other.hasSqlList && createdAt == other.createdAt &&
            resultDate == other.resultDate && creator == other.creator &&
            dataDestinations.contentEquals(other.dataDestinations) && permissions == other.permissions &&
            apiPayload == other.apiPayload && runPlan == other.runPlan

    override fun hashCode(): Int = 31 * id.hashCode() + dataDestinations.contentHashCode()
}

/** A flow job as the front end lists it, with its last run. */
@Serializable
data class FlowJobDescriptor(
    val id: FlowJobId,
    val flowId: FlowId,
    val flowJobName: String,
    val flowName: String,
    val creationDate: String,
    val isDeleted: Boolean,
    val cronSchedule: String?,
    val lastJobRunDescriptor: JobRunDescriptor?,
    val apiKey: String?,
    val permissions: Permissions?,
)

/** Asks for the table of the node [nodeId] in the job run [jobRunId], cut to the given rows and columns. */
@Serializable
data class GetTableBlockDTO(
    val jobRunId: JobRunId,
    val nodeId: NodeId,
    val blockRowLimit: Int? = null,
    val blockColumnLimit: Int? = null,
)
