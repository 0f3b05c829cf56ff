/*
 * Serializable record of one job run: its flow job and flow version, name, timestamps, exact flow
 * settings, deletion flag, creator, and optional API payload and permissions, implementing
 * InfoWithPermissions so shared code can read its id and permissions.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.api.types.ExternalJobRunAPIPayload
import ai.garrovio.api.types.JobRunCreator
import ai.garrovio.tools.serializer.LocalDateTimeSerializer
import ai.garrovio.types.api.auth.InfoWithPermissions
import ai.garrovio.types.api.auth.Permissions
import ai.garrovio.types.graph.settings.flow.ExactFlowSettings
import ai.garrovio.types.identifiers.FlowJobId
import ai.garrovio.types.identifiers.FlowVersionId
import ai.garrovio.types.identifiers.JobRunId
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class JobRunInfo(
    override val id: JobRunId,
    val flowJobId: FlowJobId,

    val flowVersionId: FlowVersionId,
    val name: String,
    @Serializable(with = LocalDateTimeSerializer::class)
    val createdAt: LocalDateTime,
    val flowSettings: ExactFlowSettings,
    val isDeleted: Boolean,

    val creator: JobRunCreator,

    @Serializable(with = LocalDateTimeSerializer::class)
    val startAt: LocalDateTime? = null,

    val apiPayload: ExternalJobRunAPIPayload? = null,
    override val permissions: Permissions? = null,
) : InfoWithPermissions<JobRunId> {
    /**
     * Wraps the raw int in JobRunId and copies every other field unchanged, so withId(7) yields
     * the same run under JobRunId(7).
     */
    override fun withId(id: Int): JobRunInfo {
        return copy(id = JobRunId(id))
    }

    /**
     * The empty companion gives JobRunInfo.Companion as a receiver that extension functions can
     * target.
     */
    companion object
}
