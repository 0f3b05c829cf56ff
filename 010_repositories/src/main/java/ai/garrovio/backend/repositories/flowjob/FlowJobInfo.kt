/*
 * Holds one flow job's record and turns it into an API descriptor. It is serializable, with
 * createdAt encoded by LocalDateTimeSerializer. The init block checks the schedule on every
 * construction, including copies, before the record can be used.
 */
package ai.garrovio.backend.repositories.flowjob

import ai.garrovio.api.types.FlowJobDescriptor
import ai.garrovio.api.types.JobRunDescriptor
import ai.garrovio.backend.repositories.flow.FlowInfo
import ai.garrovio.tools.serializer.LocalDateTimeSerializer
import ai.garrovio.tools.serializer.format
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.identifiers.FlowId
import ai.garrovio.types.identifiers.FlowJobId

import java.time.LocalDateTime

import kotlinx.serialization.Serializable

@Serializable
data class FlowJobInfo(
    override val id: FlowJobId,
    val flowId: FlowId,
    val name: String,
    @Serializable(with = LocalDateTimeSerializer::class) val createdAt: LocalDateTime,
    val isDeleted: Boolean,
    val jobSchedule: JobSchedule? = null,
    val apiKey: String? = null,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<FlowJobId> {
    init {
        if (jobSchedule != null) {
            // A schedule with no computed next start is rejected with IllegalArgumentException,
            // and the message quotes its cron string.
            require(jobSchedule.nextStartDatetime != null) {
                "Unsupported cron string: \"${jobSchedule.cronString}\""
            }
        }
    }

    /**
     * copy reruns the constructor, so the schedule check applies again.
     */
    override fun withId(id: Int) = this.copy(id = FlowJobId(id))

    /**
     * The flow supplies its name. A missing schedule gives a null cron string.
     */
    fun toFlowJobDescriptor(flow: FlowInfo, lastJobRun: JobRunDescriptor?) =
        FlowJobDescriptor(
            id,
            flowId,
            name,
            flow.name,
            createdAt.format(),
            isDeleted,
            jobSchedule?.cronString,
            lastJobRun,
            apiKey,
            permissions,
        )
}
