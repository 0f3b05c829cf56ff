/*
 * Holds a replaceable lifetime nested under eternalLifetime; a restart terminates the current one
 * and creates a fresh one.
 */
package ai.garrovio.backend.server.common

import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.lifetime.LifetimeDefinition
import ai.garrovio.tools.lifetime.eternalLifetime

class ApplicationLifetime {
  private var applicationLifetimeDef: LifetimeDefinition = eternalLifetime.createNested()

  /**
   * The getter reads the current definition on each access, so a Lifetime captured before a
   * restart stays the terminated one.
   */
  val lifetime: Lifetime get() = applicationLifetimeDef.lifetime

  fun restartAppLifetime() {
    applicationLifetimeDef.terminate("Restart app lifetime")
    applicationLifetimeDef = eternalLifetime.createNested()
  }
  fun terminate(reason: String) {
    applicationLifetimeDef.terminate(reason)
  }
}
