/*
 * Keeps the old package's module entry point working by forwarding the testing flag unchanged to
 * the module in ai.garrovio.backend.apps.embedded.
 */
package ai.garrovio.backend.embedded

import ai.garrovio.backend.apps.embedded.module as embeddedModule
import io.ktor.server.application.Application

@Deprecated(message = "Use ai.garrovio.backend.apps.embedded.EmbeddedApplicationKt.module")
@JvmOverloads
suspend fun Application.module(testing: Boolean = false) = embeddedModule(testing)
