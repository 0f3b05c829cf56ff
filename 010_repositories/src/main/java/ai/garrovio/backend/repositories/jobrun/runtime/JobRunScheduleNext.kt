/*
 * Serializable payload that holds the seconds until the next job, or null.
 */
package ai.garrovio.backend.repositories.jobrun.runtime

import kotlinx.serialization.Serializable

@Serializable
data class JobRunScheduleNext(
  val nextJobSeconds: Int?,
)
