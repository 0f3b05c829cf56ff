/*
 * Pairs a job run state with the local date-time it applies to, serialized through a custom
 * date-time serializer.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import ai.garrovio.tools.serializer.LocalDateTimeSerializer
import ai.garrovio.types.graph.run.api.JobRunState
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
class JobRunStateInfo(
    val state: JobRunState,
    @Serializable(with = LocalDateTimeSerializer::class)
    val dateTime: LocalDateTime,
)
