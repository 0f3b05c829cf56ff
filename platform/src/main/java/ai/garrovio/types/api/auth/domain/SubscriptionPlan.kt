package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

/** What a user has paid for. */
@Serializable
enum class SubscriptionPlan { NONE, SOLO_TRIAL, TEAM_OWNER }
