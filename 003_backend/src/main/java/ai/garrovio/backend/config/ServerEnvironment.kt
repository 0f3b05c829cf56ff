/*
 * Builds LaunchDarkly settings by passing LaunchDarklyConfig.empty(), its serializer and the
 * launchDarkly namespace of the environment config to mergeConfig.
 */
package ai.garrovio.backend.config

import ai.garrovio.backend.common.config.mergeConfig
import ai.garrovio.cloud.services.config.domain.LaunchDarklyConfig
import io.ktor.server.application.ApplicationEnvironment

fun ApplicationEnvironment.asLaunchDarklyConfig(): LaunchDarklyConfig =
    LaunchDarklyConfig.empty().mergeConfig(LaunchDarklyConfig.serializer(), namespace = "launchDarkly", this.config)
