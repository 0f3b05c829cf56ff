/*
 * Holds only the name given for a new team, serialized by kotlinx.serialization.
 */
package ai.garrovio.types.api.team

import kotlinx.serialization.Serializable

@Serializable
data class CreateTeamRequest(val name: String)
