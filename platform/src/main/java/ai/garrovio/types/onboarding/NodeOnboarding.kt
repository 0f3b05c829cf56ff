package ai.garrovio.types.onboarding

import kotlinx.serialization.Serializable

/** The help the front end shows the first time a user adds a node of [nodeType]. */
@Serializable
data class NodeOnboarding(
    val nodeType: String,
    val title: String,
    val description: String,
)
