/*
 * Copies the user data directory, app name, distribution type and version into the Logback context
 * as properties, plus the Sentry DSN when log server output is enabled, so the logging
 * configuration can refer to them. Logback drives it as a LifeCycle component: the started flag
 * turns repeated start calls into no-ops. Because it is reset resistant, the listener stays
 * attached across context resets. Every other callback is empty.
 */
package ai.garrovio.backend

import ai.garrovio.backend.config.GarrovioEnvironment
import ai.garrovio.backend.server.common.versionInfo
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.LoggerContextListener
import ch.qos.logback.core.spi.ContextAwareBase
import ch.qos.logback.core.spi.LifeCycle

class LoggerStartupListener : ContextAwareBase(), LoggerContextListener, LifeCycle {

  private var started = false

  override fun start() {
    if (started) return
    val userHome = GarrovioEnvironment.userHomePath()
    context.putProperty("USER_DATA", userHome)
    context.putProperty("app_name", versionInfo.appName)
    context.putProperty("app_distribution_type", versionInfo.distributionType)
    context.putProperty("app_version", versionInfo.appVersion)
    // The SENTRY_BACKEND_DSN property exists only when LOG_SERVER_ENABLED is exactly "true";
    // otherwise the context never gets it.
    if (GarrovioEnvironment.isLogServerEnabled()) {
      context.putProperty("SENTRY_BACKEND_DSN", GarrovioEnvironment.sentryBackendDsn())
    }
    started = true
  }

  override fun stop() {
  }

  override fun isStarted(): Boolean {
    return started
  }

  /**
   * Returning true keeps this listener registered on the LoggerContext after a reset.
   */
  override fun isResetResistant(): Boolean {
    return true
  }

  override fun onStart(context: LoggerContext) {
  }

  override fun onReset(context: LoggerContext) {
  }

  override fun onStop(context: LoggerContext) {
  }

  override fun onLevelChange(logger: Logger?, level: Level?) {
  }
}
