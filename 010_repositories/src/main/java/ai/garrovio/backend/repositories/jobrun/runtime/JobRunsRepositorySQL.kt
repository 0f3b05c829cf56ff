package ai.garrovio.backend.repositories.jobrun.runtime

import kotlin.time.Duration.Companion.minutes

internal val defaultAbandonedTimeLimit = 10.minutes
