/*
 * Holds a serializable string list plus an optional, nullable version tag.
 */
package ai.garrovio.backend.exampleData

import kotlinx.serialization.Serializable

/**
 * A missing version decodes as v0; an explicit null stays null.
 */
@Serializable
data class OnboardingList(val version: String? = "v0", val nodes: List<String>)
