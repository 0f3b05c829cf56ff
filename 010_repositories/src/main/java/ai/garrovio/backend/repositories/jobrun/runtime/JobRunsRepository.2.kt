package ai.garrovio.backend.repositories.jobrun.runtime

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger: KLogger = KotlinLogging.logger {}
