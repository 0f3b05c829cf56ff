package ai.garrovio.types.api.data

import kotlinx.serialization.Serializable

/** A request of the front end, with the id its answer is matched by. */
@Serializable
data class AppApiRequest<T>(
    val requestId: String,
    val data: T,
)
